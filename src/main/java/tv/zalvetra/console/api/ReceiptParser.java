package tv.zalvetra.console.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store's receipts. Each entry of the array is an object with "identifier" (String)
 * and "priceInCents" (int); a missing or mistyped field is a JSONException, so a damaged receipt
 * list is never read as a shorter one.
 */
public class ReceiptParser {
    public static List<Receipt> parse(JSONArray purchases) throws JSONException {
        List<Receipt> receipts = new ArrayList<Receipt>(purchases.length());
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            receipts.add(new Receipt(purchase.getString("identifier"), purchase.getInt("priceInCents")));
        }
        return receipts;
    }
}
