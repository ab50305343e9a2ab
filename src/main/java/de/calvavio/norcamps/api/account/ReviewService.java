package de.calvavio.norcamps.api.account;

import android.content.Context;
import android.util.Log;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.api.camp.CampSearchResult;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.model.CampReview;
import de.calvavio.norcamps.r0.Atmosphere;
import de.calvavio.norcamps.prefs.Preferences;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.calvavio.norcamps.api.ApiClient;

/**
 * Wraps the review API actions in static methods; every JSONException that escapes a method's own
 * fallbacks is rethrown as FatalException, so callers see one failure type for malformed
 * responses.
 */
public class ReviewService {

    /**
     * retrieves reviews from the server
     * @param context
     * @param campgroundId Only get reviews for camp with this id
     * @param number Limit: number of reviews to fetch
     * @return reviews
     * @throws NoConnectionException
     * @throws ApiException
     * @throws FatalException
     */
    public static CampSearchResult getCampReviews(Context context, int campgroundId, int number) throws NoConnectionException, ApiException, FatalException {
        JSONObject params = new JSONObject();
        List<CampRecord> records = new ArrayList<>();
        JSONObject response;

        try {
            params.put("campground_id", campgroundId);
            params.put("number", number);

            // member_id
            Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
            if (memberId != null)
                params.put("member_id", memberId);

            // pass list of wanted languages
            List<String> reviewLanguageList = Preferences.getStringList(context, "review_language_list");
            if (reviewLanguageList != null && reviewLanguageList.size() > 0)
                params.put("output_languages", new JSONArray(reviewLanguageList));

            // send request
            response = ApiClient.send(context, "camping.get_campground_reviews", params);

            // add all reviews to the result list
            JSONArray reviewJsonArray = response.getJSONArray("reviews");
            // Fields read inside their own try/catch become null when missing or mistyped; "cm",
            // "nn", "cd" and "lvy" are read bare, so one review lacking any of them fails the
            // whole call with FatalException.
            for (int i = 0, len = reviewJsonArray.length(); i < len; i++) {
                JSONObject reviewObject = reviewJsonArray.getJSONObject(i);

                String averageRating = null;
                // A missing "arv" is swallowed without logging; the string is parsed to Float
                // below, and a non-numeric value there throws NumberFormatException, which is not
                // caught here.
                try {averageRating = reviewObject.getString("arv");} catch (JSONException ignored) {}

                Integer lastVisitMonth = null;
                try {lastVisitMonth = reviewObject.getInt("lvm");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get last visit month", e);}

                // accommodation type
                Integer accommodationType = null;
                try {accommodationType = reviewObject.getInt("at");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get accommodation type", e);}

                // "wir": would I return, true if the value is above zero
                Boolean wouldIReturn = null;
                // Any positive integer counts as true, so 2 and 1 both give true, while 0 or a
                // negative value gives false.
                try {wouldIReturn = reviewObject.getInt("wir") > 0;}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get would I return", e);}

                // helpful
                Integer helpful = null;
                try {helpful = reviewObject.getInt("hlp");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get helpful count", e);}

                // member found helpful
                Boolean memberFoundHelpful = null;
                // Same rule as "wir": values above zero mean the current member marked this review
                // helpful.
                try {memberFoundHelpful = reviewObject.getInt("mfh") > 0;}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get member found helpful", e);}

                // review Id
                Integer reviewId = null;
                // A review without an id is still kept, with a null id, unlike
                // getMemberCampReviews, which drops such a review.
                try {reviewId = reviewObject.getInt("id");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get review id", e);}

                // build review
                CampRecord campRecord = new CampRecord(
                        reviewId, // review Id
                        reviewObject.getString("cm"), // comment
                        reviewObject.getString("nn"), // nickname
                        Timestamp.valueOf(reviewObject.getString("cd")), // creation date
                        lastVisitMonth,
                        reviewObject.getInt("lvy"), // last visit year
                        averageRating != null ? Float.valueOf(averageRating) : null, // average rating
                        accommodationType,
                        wouldIReturn,
                        helpful,
                        memberFoundHelpful
                );

                // add to result
                records.add(campRecord);
            }

            // get facts
            Map<Atmosphere, Integer> factTotalVotes = new TreeMap<>();
            // TreeMap keeps entries ordered by the Atmosphere key, so both maps iterate in the
            // same key order.
            Map<Atmosphere, Integer> factYesVotes = new TreeMap<>();
            // Facts are optional: a missing or malformed "facts" array leaves whatever was parsed
            // so far and the result is still returned.
            try {
                JSONArray factsJsonArray = response.getJSONArray("facts");
                for (int i = 0, len = factsJsonArray.length(); i < len; i++) {
                    JSONObject factObject = factsJsonArray.getJSONObject(i);
                    Integer tagId = factObject.getInt("id");
                    // Tag ids that fromId does not map (null) are skipped, so unknown server tags
                    // never reach the maps.
                    Atmosphere atmosphere = Atmosphere.fromId(tagId);
                    if (atmosphere != null) {
                        factTotalVotes.put(atmosphere, factObject.getInt("tv"));
                        factYesVotes.put(atmosphere, factObject.getInt("yv"));
                    }
                }
            } catch (JSONException e) {
                Log.d(ReviewService.class.getName(), "could not get camp facts", e);
            }

            // get "would i return" values
            Integer wouldIReturnTv = null;
            Integer wouldIReturnYv = null;
            try {
                JSONObject wouldIReturnJsonObject = response.getJSONObject("wir");
                // getJSONObject throws on a missing key instead of returning null, so the catch
                // below is what handles an absent "wir"; a partial object can leave the yes votes
                // null while the total votes are set.
                if (wouldIReturnJsonObject != null) {
                    // total votes
                    wouldIReturnTv = wouldIReturnJsonObject.getInt("tv");
                    // yes votes
                    wouldIReturnYv = wouldIReturnJsonObject.getInt("yv");
                }
            } catch (JSONException e) {
                Log.d(ReviewService.class.getName(), "could not get would i return", e);
            }

            // build the result
            return new CampSearchResult(records, factTotalVotes, factYesVotes, wouldIReturnTv, wouldIReturnYv);
        } catch (JSONException e) {
            // Only JSONExceptions reach here; NoConnectionException and ApiException from the send
            // pass through unchanged.
            throw new FatalException("getCampReviewsVO() failed with JSONException", e);
        }
    }

    /**
     * retrieves the member's review of a camp from the server
     * @param context
     * @param campgroundId ID of the camp
     * @return review, or null if none was found
     * @throws NoConnectionException
     * @throws ApiException
     * @throws FatalException
     */
    public static CampReview getMemberCampReview(Context context, int campgroundId) throws NoConnectionException, ApiException, FatalException {
        JSONObject params = new JSONObject();
        CampReview review = null;
        JSONObject response;

        try {
            // member_id
            Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
            // Without a stored member id the request is sent without "member_id" and it is left to
            // the server to answer.
            if (memberId != null)
                params.put("member_id", memberId);

            // add required params
            params.put("campground_id", campgroundId);

            // send request
            response = ApiClient.send(context, "camping.get_member_camp_review", params);

            // initialize rating and fact maps
            Map<String, Integer> ratings = new HashMap<>();
            Map<String, Integer> facts = new HashMap<>();

            // only parse the review if one was found
            if (response.has("review")) {
                JSONObject reviewObject = response.getJSONObject("review");

                // parse ratings
                if (response.has("ratings")) {
                    JSONArray ratingsJsonArray = response.getJSONArray("ratings");
                    for (int i = 0, len = ratingsJsonArray.length(); i < len; i++) {
                        JSONObject ratingObject = ratingsJsonArray.getJSONObject(i);
                        // "vl" is read as a string and parsed; a non-numeric value throws
                        // NumberFormatException, not JSONException, so it is not wrapped in
                        // FatalException.
                        ratings.put(ratingObject.getString("nm"), Integer.valueOf(ratingObject.getString("vl")));
                    }
                }

                // parse facts
                if (reviewObject.has("facts")) {
                    JSONArray factsObjects = reviewObject.getJSONArray("facts");
                    for (int i = 0, len = factsObjects.length(); i < len; i++) {
                        JSONObject factObject = factsObjects.getJSONObject(i);
                        facts.put(factObject.getString("nm"), Integer.valueOf(factObject.getString("vl")));
                    }
                }

                // accommodation type
                Integer accommodationType = null;
                // has() guards make these three fields optional; "lvy", "cm" and "cd" below remain
                // required.
                if (reviewObject.has("at"))
                    accommodationType = reviewObject.getInt("at");

                // "wir": would I return
                Integer wouldIReturn = null;
                if (reviewObject.has("wir"))
                    wouldIReturn = reviewObject.getInt("wir");

                // lvm
                Integer lastVisitMonth = null;
                if (reviewObject.has("lvm"))
                    lastVisitMonth = reviewObject.getInt("lvm");

                // build review
                review = new CampReview(
                        ratings.get("complex"), // complex
                        ratings.get("ambience"), // ambience
                        ratings.get("leisure_time_facilities"), // leisure time facilities
                        ratings.get("huts"), // huts
                        ratings.get("sanitary_facilities"), // sanitary facilities
                        ratings.get("cost_performance_ratio"), // cost performance ratio
                        lastVisitMonth, // last visit month
                        reviewObject.getInt("lvy"), // last visit year
                        reviewObject.getString("cm"), // comment
                        accommodationType,
                        wouldIReturn,
                        facts,
                        Timestamp.valueOf(reviewObject.getString("cd")) // creation date
                );
            }

            return review;
        } catch (JSONException e) {
            throw new FatalException("getMemberCampReviewVO() failed with JSONException", e);
        }
    }

    /**
     * Fetches the stored member's own reviews, up to number; facts are not parsed, so the result
     * carries null for both fact maps.
     */
    public static CampSearchResult getMemberCampReviews(Context context, int number) throws NoConnectionException, ApiException, FatalException {
        JSONObject params = new JSONObject();
        List<CampRecord> records = new ArrayList<>();
        JSONObject response;

        try {
            params.put("number", number);

            // member_id
            Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
            if (memberId != null)
                params.put("member_id", memberId);

            // send request
            response = ApiClient.send(context, "member.get.reviews", params);

            // add all reviews to the result list
            JSONArray reviewJsonArray = response.getJSONArray("reviews");
            for (int i = 0, len = reviewJsonArray.length(); i < len; i++) {
                JSONObject reviewObject = reviewJsonArray.getJSONObject(i);

                String averageRating = null;
                try {averageRating = reviewObject.getString("arv");} catch (JSONException ignored) {}

                Integer lastVisitMonth = null;
                try {lastVisitMonth = reviewObject.getInt("lvm");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get last visit month", e);}

                // accommodation type
                Integer accommodationType = null;
                try {accommodationType = reviewObject.getInt("at");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get accommodation type", e);}

                // "wir": would I return, true if the value is above zero
                Boolean wouldIReturn = null;
                try {wouldIReturn = reviewObject.getInt("wir") > 0;}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get would I return", e);}

                // helpful
                Integer helpful = null;
                try {helpful = reviewObject.getInt("hlp");}
                catch (JSONException e) {Log.d(ReviewService.class.getName(), "could not get helpful count", e);}

                // build review, skipping it if a required value is missing
                try {
                    CampRecord campRecord = new CampRecord(
                            reviewObject.getInt("id"), // id
                            reviewObject.getInt("st"), // state
                            reviewObject.getInt("cid"), // camp id
                            reviewObject.getString("cnm"), // camp name
                            reviewObject.getString("cm"), // comment
                            null, // nickname
                            Timestamp.valueOf(reviewObject.getString("cd")), // creation date
                            lastVisitMonth,
                            reviewObject.getInt("lvy"), // last visit year
                            averageRating != null ? Float.valueOf(averageRating) : null, // average rating
                            accommodationType,
                            wouldIReturn,
                            helpful,
                            null
                    );

                    // add to result
                    records.add(campRecord);
                } catch (JSONException e) {
                    Log.d(ReviewService.class.getName(), "could not get value", e);
                }
            }

            // get "would i return" values
            Integer wouldIReturnTv = null;
            Integer wouldIReturnYv = null;
            try {
                JSONObject wouldIReturnJsonObject = response.getJSONObject("wir");
                if (wouldIReturnJsonObject != null) {
                    // total votes
                    wouldIReturnTv = wouldIReturnJsonObject.getInt("tv");
                    // yes votes
                    wouldIReturnYv = wouldIReturnJsonObject.getInt("yv");
                }
            } catch (JSONException e) {
                Log.d(ReviewService.class.getName(), "could not get would i return", e);
            }

            // build the result
            return new CampSearchResult(records, null, null, wouldIReturnTv, wouldIReturnYv);
        } catch (JSONException e) {
            throw new FatalException("getCampReviewsVO() failed with JSONException", e);
        }
    }

}
