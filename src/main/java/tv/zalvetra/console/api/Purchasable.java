package tv.zalvetra.console.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product the game asks the store to sell. Besides the product id it may carry the encrypted
 * request: key (the AES key wrapped with the application's RSA key), iv and blob (the request
 * JSON), each Base64. All four are written and read in the same order.
 */
public class Purchasable implements Parcelable {
    private final String id;
    private final String key;
    private final String iv;
    private final String blob;

    public static final Parcelable.Creator<Purchasable> CREATOR = new Parcelable.Creator<Purchasable>() {
        @Override
        public Purchasable createFromParcel(Parcel source) {
            return new Purchasable(source.readString(), source.readString(), source.readString(),
                    source.readString());
        }

        @Override
        public Purchasable[] newArray(int size) {
            return new Purchasable[size];
        }
    };

    public Purchasable(String id) {
        this(id, null, null, null);
    }

    public Purchasable(String id, String key, String iv, String blob) {
        this.id = id;
        this.key = key;
        this.iv = iv;
        this.blob = blob;
    }

    /** The product id. */
    public String getId() {
        return id;
    }

    /** The wrapped AES key, or null for a plain request. */
    public String getKey() {
        return key;
    }

    /** The AES initialisation vector, or null. */
    public String getIv() {
        return iv;
    }

    /** The encrypted request, or null. */
    public String getBlob() {
        return blob;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(iv);
        dest.writeString(blob);
    }
}
