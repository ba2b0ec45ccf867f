/*
 * Static parsers that turn API and push JSON strings into the app's entities and plain int arrays
 * with org.json. None of them lets a JSONException escape; each falls back to a value the caller
 * must recognise, such as an empty set or array, null slots, -1 entries, null or false.
 * parseAuctionListInfoArray is public and shared: the expiring-auction parser here calls it, and
 * so does the push service. parseConfigFromApi writes into the SessionData it is given rather than
 * building a new one.
 */
package com.solriro.simcasts.main.data_hub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solriro.simcasts.entities.AuctionListInfo;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.CarTag;
import com.solriro.simcasts.entities.SessionData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSPU {
    private static final String CN = "PSPU";
    private static final String API_KEY_WIDTH = "width";
    private static final String API_KEY_HEIGHT = "height";
    private static final String API_KEY_RESOLUTION = "resolution";

    /**
     * Reads vehicle_id and e_tag_vehicle from each entry of a top-level array. The try wraps the
     * whole loop, so the first bad entry stops parsing and the set keeps only the tags read before
     * it; a string that is not an array gives an empty set.
     */
    @NonNull
    static Set<CarTag> parseCarTagResponse(@NonNull String jsonString) {
        Set<CarTag> carTagSet = new HashSet<>();
        CarTag carTag;

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                int vehicleId = jsonObject.getInt("vehicle_id");
                long timestamp = jsonObject.getLong("e_tag_vehicle");
                carTag = new CarTag(vehicleId, timestamp);
                carTagSet.add(carTag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return carTagSet;
    }

    /**
     * Returns an array as long as the input array, with a null slot for each entry that is not an
     * object or lacks a required field, so callers must skip nulls; a string that is not a JSON
     * array gives an empty array.
     */
    @NonNull
    static CarData[] parseCarDataResponse(@NonNull String jsonString) {
        JSONArray jsonArray = null;
        int arrayLength;
        try {
            jsonArray = new JSONArray(jsonString);
            arrayLength = jsonArray.length();
        } catch (JSONException e) {
            arrayLength = 0;
        }

        CarData[] carDataArray = new CarData[arrayLength];
        JSONObject jsonObject;

        // jsonArray is used only when arrayLength is above 0, which happens only after it was
        // parsed, so it is never null inside this loop.
        for (int i = 0; i < arrayLength; i++) {
            jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) continue;
            try {
                int vehicleId = jsonObject.getInt("vehicle_id");
                // The object is stored before the required fields are read. An entry missing one
                // of them leaves a null slot, like an entry that is not an object.
                carDataArray[i] = new CarData(vehicleId);

                carDataArray[i].setVin(jsonObject.getString("vin"));
                carDataArray[i].setVehicleUrl(jsonObject.getString("vehicle_url"));
                carDataArray[i].setStock(jsonObject.getString("stock"));
                carDataArray[i].setETagVehicle(jsonObject.getLong("e_tag_vehicle"));
                carDataArray[i].setYear(jsonObject.getInt("year"));
                carDataArray[i].setMake(jsonObject.getString("make"));
                carDataArray[i].setModel(jsonObject.getString("model"));
                // trim, mileage, reserve_price, auction_status and auction_id are optional: a
                // missing trim reads as an empty string and the others as 0.
                carDataArray[i].setTrim(jsonObject.optString("trim"));
                carDataArray[i].setMileage(jsonObject.optInt("mileage"));

                carDataArray[i].setStartingBid(jsonObject.getInt("starting_bid"));
                carDataArray[i].setCurrentBid(jsonObject.getInt("current_bid"));
                carDataArray[i].setReservePrice(jsonObject.optInt("reserve_price"));
                carDataArray[i].setAuctionFinishTime(
                        jsonObject.getInt("auction_finish_time"));
                carDataArray[i].setAuctionStatus(jsonObject.optInt("auction_status"));

                int auctionId = jsonObject.optInt("auction_id");
                carDataArray[i].setAuctionId(auctionId);

            } catch (JSONException e) {
                e.printStackTrace();
                carDataArray[i] = null;
            }
        }

        return carDataArray;
    }

    /**
     * Returns {stream_id, is_on_pause as 1 or 0}, with -1 for any value not read. Fields are read
     * in order, so {"stream_id":7} alone gives {7, -1}, and a string that is not an object gives
     * {-1, -1}.
     */
    @NonNull
    static int[] parseGetFreeChannelResponse(@NonNull String jsonString) {
        int streamId = -1;
        int isOnPauseInt = -1;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            streamId = jsonObject.getInt("stream_id");
            boolean isOnPause = jsonObject.getBoolean("is_on_pause");
            isOnPauseInt = isOnPause ? 1 : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new int[]{streamId, isOnPauseInt};
    }

    /**
     * Returns {current_bid, watchers_count, auction_status, auction_finish_time}. Each field is
     * optional and reads as 0 when missing, so -1 fills all four slots only when the string is not
     * a JSON object.
     */
    @NonNull
    static int[] parseAuctionDataResponse(@NonNull String jsonString) {
        int currentBid = -1;
        int watchersCount = -1;
        int auctionStatus = -1;
        int auctionFinishTime = -1;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            currentBid = jsonObject.optInt("current_bid");
            watchersCount = jsonObject.optInt("watchers_count");
            auctionStatus = jsonObject.optInt("auction_status");
            auctionFinishTime = jsonObject.optInt("auction_finish_time");
        } catch (JSONException e) {
            e.printStackTrace();
            return new int[] {currentBid, watchersCount, auctionStatus, auctionFinishTime};
        }

        return new int[] {currentBid, watchersCount, auctionStatus, auctionFinishTime};
    }

    /**
     * Every key is required, and all are read into locals before the first setter, so any missing
     * key returns null and leaves the session unchanged; on success the same SessionData comes
     * back.
     */
    @Nullable
    static SessionData parseConfigFromApi(@NonNull String jsonString, @NonNull SessionData session) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            long millisOfReceivingParams = System.currentTimeMillis();
            // server_time arrives in seconds and is stored in milliseconds, so 1500 becomes
            // 1500000.
            long serverTime = jsonObject.getLong("server_time") * 1000;
            String messageBody = jsonObject.getString("message_body");
            String messageTitle = jsonObject.getString("message_title");
            String bigMessageTitle = jsonObject.getString("big_message_title");
            // The big message body is read from the big_summary_text key.
            String bigMessageBody = jsonObject.getString("big_summary_text");
            String listMessageTitle = jsonObject.getString("list_message_title");
            String listMessageBody = jsonObject.getString("list_message_body");
            String listSummaryText = jsonObject.getString("list_summary_text");
            String priceFormat = jsonObject.getString("price_format");

            JSONObject resolutionJsonObj = jsonObject.getJSONObject(API_KEY_RESOLUTION);
            int streamWidth = resolutionJsonObj.getInt(API_KEY_WIDTH);
            int streamHeight = resolutionJsonObj.getInt(API_KEY_HEIGHT);

            session.setMillisOfReceivingConfig(millisOfReceivingParams);
            session.setServerTime(serverTime);
            session.setMessageBody(messageBody);
            session.setMessageTitle(messageTitle);
            session.setBigMessageTitle(bigMessageTitle);
            session.setBigMessageBody(bigMessageBody);
            session.setListMessageTitle(listMessageTitle);
            session.setListMessageBody(listMessageBody);
            session.setListSummaryText(listSummaryText);
            session.setPriceFormat(priceFormat);
            session.setVideoWidth(streamWidth);
            session.setVideoHeight(streamHeight);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return session;
    }

    /**
     * Expects an object whose result key holds the array; if the string is not an object or result
     * is missing, an empty array comes back.
     */
    @NonNull
    static AuctionListInfo[] parseExpiringAuctionList(@NonNull String jsonString) {
        JSONArray jsonArray = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonArray = jsonObject.getJSONArray("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray == null) return new AuctionListInfo[0];

        return parseAuctionListInfoArray(jsonArray);
    }

    /**
     * Missing optional fields read as 0. A bad entry is left out, and the entries after it are
     * still parsed.
     */
    @NonNull
    public static AuctionListInfo[] parseAuctionListInfoArray(@NonNull JSONArray jsonArray) {
        AuctionListInfo[] auctionList = new AuctionListInfo[jsonArray.length()];

        // parsed counts the entries kept and is the next free slot, so a skipped entry leaves no
        // gap. With three entries where the middle one lacks vehicle_id, slots 0 and 1 hold the
        // first and third, and copyOf trims the result to length 2.
        int parsed = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // vehicle_id is the only required key, and all values are read before the slot is
                // written, so a failed entry never leaves a half-filled object.
                int vehicleId = jsonObject.getInt("vehicle_id");
                long eTag = jsonObject.optLong("e_tag_vehicle");
                int auctionStatus = jsonObject.optInt("auction_status");
                int auctionFinishTime = jsonObject.optInt("auction_finish_time");
                int startingBid = jsonObject.optInt("starting_bid");
                int currentBid = jsonObject.optInt("current_bid");

                auctionList[parsed] = new AuctionListInfo(vehicleId);
                auctionList[parsed].setETagVehicle(eTag);
                auctionList[parsed].setAuctionStatus(auctionStatus);
                auctionList[parsed].setAuctionFinishTime(auctionFinishTime);
                auctionList[parsed].setStartingBid(startingBid);
                auctionList[parsed].setCurrentBid(currentBid);
                parsed++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Arrays.copyOf(auctionList, parsed);
    }

    /**
     * Returns the boolean status key. A string that is not an object, or one that lacks the key,
     * also gives false, so a failure cannot be told apart from a real false.
     */
    static boolean parseUpdatedStreamStatus(@NonNull String jsonString) {
        boolean isOnPause = false;
        try {
            JSONObject jsonStreamStatus = new JSONObject(jsonString);
            isOnPause = jsonStreamStatus.getBoolean("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOnPause;
    }
}
