/*
 * Fetches pages of photos through ApiClient.send and converts the JSON photos array into list
 * objects. Offset and limit go out as offset and number and are passed back unchanged in the
 * result. A missing or mistyped field in any photo turns the whole page into FatalException.
 */
package de.calvavio.norcamps.api.account;

import android.content.Context;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.CampSummary;
import de.calvavio.norcamps.api.camp.ChoiceOption;
import de.calvavio.norcamps.api.camp.ChoiceResult;
import de.calvavio.norcamps.api.camp.MemberPhotoList;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoService
{

	/**
	 * Each ChoiceOption gets the photo's url and cd and its index within this page. That index
	 * starts at 0 whatever the offset, so with offset 20 the first photo still gets 0.
	 */
	public static ChoiceResult getCampPhotos(Context context, int campId, int offset, int limit)
			throws NoConnectionException, ApiException, FatalException
	{
		try {
			final JSONObject params = new JSONObject();

			params.put("campground_id", campId);
			params.put("offset", offset);
			params.put("number", limit);

			JSONObject jsonResponse = ApiClient.send(context, "camping.get_campground_photos", params);

			// extract photos
			final JSONArray photoList = jsonResponse.getJSONArray("photos");
			final int size = photoList.length();

			final List<ChoiceOption> result = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				JSONObject photo = photoList.getJSONObject(i);

				ChoiceOption option = new ChoiceOption(photo.getString("url"), null,
						photo.getString("cd"), i);

				result.add(option);
			}

			return new ChoiceResult(result, null, offset, limit);
		} catch (JSONException e) {
			throw new FatalException("getCampPhotosVO() failed with JSONException", e);
		}
	}

	/**
	 * Maps id, url, tu, cd, cid, cn and st of each photo into a CampSummary, in reply order.
	 */
	public static MemberPhotoList getMemberPhotos(Context context, int offset, int limit)
			throws NoConnectionException, ApiException, FatalException
	{
		try {
			JSONObject jsonParams = new JSONObject();

			jsonParams.put("offset", offset);
			jsonParams.put("number", limit);

			JSONObject jsonResponse = ApiClient.send(context, "member.get.photos", jsonParams);

			// extract photos
			JSONArray jsonPhotos = jsonResponse.getJSONArray("photos");
			int size = jsonPhotos.length();

			List<CampSummary> photos = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				JSONObject jsonResult = jsonPhotos.getJSONObject(i);

				CampSummary photo = new CampSummary(Integer.valueOf(jsonResult.getInt("id")), jsonResult.getString("url"),
						jsonResult.getString("tu"), jsonResult.getString("cd"), Integer.valueOf(jsonResult.getInt("cid")),
						jsonResult.getString("cn"), jsonResult.getInt("st"));

				photos.add(photo);
			}

			return new MemberPhotoList(photos, null, offset, limit);
		} catch (JSONException e) {
			throw new FatalException("getMemberPhotosVO() failed with JSONException", e);
		}
	}
}
