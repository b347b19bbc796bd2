/*
 * Serializable holder for a purchase result, filled through setters and read back through getters.
 * The product type is stored as text and can be set or read either as that text or as the
 * ProductType enum, which maps "subs" and "inapp" to the two enum values. result, isEffected,
 * isCanceled and wrongMember have getters but no setters, so only this package, reflection or
 * deserialization can change them.
 */
package com.brareno.core.model.purchase;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the id Java serialization uses is computed from the class
 * shape, and adding or removing fields stops older serialized instances from being read back.
 */
public class IAPResult implements Serializable {

    String orderId;
    String productId;
    String productType;
    String payId;
    String inappId;

    String developerPayload;
    String userPayload;
    String purchaseToken;
    /**
     * purchaseId, purchaseToken and googlePurchaseToken are separate fields with their own
     * setters; nothing here copies one into another.
     */
    String purchaseId;
    String googlePurchaseToken;


    long wrongMember;
    long time;
    boolean result;

    String subs_auto_renewing_yn;
    String subs_start_datetime;
    String subs_expire_datetime;

    boolean isEffected;

    boolean isCanceled;

    public String getSubs_auto_renewing_yn(){return  subs_auto_renewing_yn; }

    public String getSubs_start_datetime(){return  subs_start_datetime; }

    public String getSubs_expire_datetime(){return  subs_expire_datetime; }

    public void setSubs_expire_datetime(String subs_expire_datetime) {
        this.subs_expire_datetime = subs_expire_datetime;
    }

    public void setSubs_start_datetime(String subs_start_datetime) {
        this.subs_start_datetime = subs_start_datetime;
    }

    public void setSubs_auto_renewing_yn(String subs_auto_renewing_yn) {
        this.subs_auto_renewing_yn = subs_auto_renewing_yn;
    }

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

    public ProductType getProductTypeEnum() {
        // Only the exact text subs maps to SUBSCRIPTION; inapp, any other text and null all give
        // CONSUMABLE.
        if ("subs".equals(productType)) {
            return ProductType.SUBSCRIPTION;
        }

        return ProductType.CONSUMABLE;
    }

    public void setProductType(ProductType type) {
        // Any value other than SUBSCRIPTION, including null, is stored as inapp, so a round trip
        // through the enum turns unknown text such as foo into inapp.
        productType = (type == ProductType.SUBSCRIPTION) ? "subs" : "inapp";
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getUserPayload() {
        return userPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }

    public long getTime() {
        return time;
    }

    public long getWrongMember() {
        return wrongMember;
    }

    public boolean getResult() {
        return result;
    }

    public boolean getIsEffected() {
        return isEffected;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public String getInappId() {
        return inappId;
    }

    public void setInappId(String inappId) {
        this.inappId = inappId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Stores the text unchecked; a literal null argument to setProductType needs a cast, since
     * both overloads accept it.
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setUserPayload(String userPayload) {
        this.userPayload = userPayload;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setGooglePurchaseToken(String googlePurchaseToken) {
        this.googlePurchaseToken = googlePurchaseToken;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Builds a text for logs; the three subscription strings and wrongMember are left out.
        return "GoogleIAPResult{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productType='" + productType + '\'' +
                ", payId='" + payId + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", userPayload='" + userPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", productId='" + purchaseId + '\'' +
                ", googlePurchaseToken='" + googlePurchaseToken + '\'' +
                ", googlePurchaseToken='" + googlePurchaseToken + '\'' +
                ", googlePurchaseToken='" + googlePurchaseToken + '\'' +
                ", googlePurchaseToken='" + googlePurchaseToken + '\'' +
                ", time=" + time +
                ", result=" + result +
                ", isEffected=" + isEffected +
                ", isCanceled=" + isCanceled +
                '}';
    }
}
