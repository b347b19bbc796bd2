/*
 * Holds a purchase result: order, product and pay ids, two payloads, two purchase tokens, a time,
 * a result flag, an effect flag and three subscription strings. It exposes them only through
 * getters and toString.
 */
package com.brareno.core.model.purchase;

public class GoogleIAPResult {

    /**
     * Fields are package-private and have no setters or constructor, so only code in this package,
     * or reflection, can fill them; an unfilled instance reads null, 0 and false.
     */
    String orderId;
    String productId;
    String payId;
    String productType;

    String developerPayload;
    String userPayload;
    String googlePurchaseToken;
    String purchaseToken;

    long wrongMember;
    long time;
    boolean result;

    /**
     * The subscription values are kept as raw strings; nothing in this class parses or checks
     * them.
     */
    String subs_auto_renewing_yn;
    String subs_start_datetime;
    String subs_expire_datetime;

    boolean isEffected;

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPayId() {
        return payId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getUserPayload() {
        return userPayload;
    }

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getWrongMember() {
        return wrongMember;
    }

    public long getTime() {
        return time;
    }

    public boolean getResult() {
        return result;
    }

    public String getSubs_auto_renewing_yn(){return  subs_auto_renewing_yn; }

    public String getSubs_start_datetime(){return  subs_start_datetime; }

    public String getSubs_expire_datetime(){return  subs_expire_datetime; }

    public boolean getIsEffected() {
        return isEffected;
    }


    @Override
    public String toString() {
        // Builds a one-line text for logs; wrongMember is not included.
        return "GoogleIAPResult [orderId=" + orderId + ", productId=" + productId + ", productType=" + productType
                + ", payId=" + payId + ", userPayload=" + userPayload + ", developerPayload=" + developerPayload
                + ", purchaseToken=" + purchaseToken + ", googlePurchaseToken=" + googlePurchaseToken + ", time=" + time
                + ", result=" + result + ", subs_auto_renewing_yn=" + subs_auto_renewing_yn+ ", subs_start_datetime=" + subs_start_datetime
                + ", subs_expire_datetime=" + subs_expire_datetime
                + ", isEffected=" + isEffected + "]";
    }
}
