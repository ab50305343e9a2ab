package de.calvavio.norcamps.testutil;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager cursor throws on isAfterLast; a device's cursor answers it
 * (true only when the query found nothing or the cursor has moved past its last row).
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManagerShadow extends ShadowDownloadManager {
	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public boolean isAfterLast() {
				return getCount() == 0 || getPosition() >= getCount();
			}
		};
	}
}
