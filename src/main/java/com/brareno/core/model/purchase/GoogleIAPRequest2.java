/*
 * Holds four strings for an in-app purchase request, set only by the four-argument constructor and
 * read through getters; the no-argument constructor leaves all four null.
 */
package com.brareno.core.model.purchase;

public class GoogleIAPRequest2 {
    private String inappId;
    private String payload;
    private String useType;
    private String payId;

    public GoogleIAPRequest2() {};

    public GoogleIAPRequest2(String inappId, String payload, String useType, String payId) {
        this.inappId = inappId;
        this.payload = payload;
        this.useType = useType;
        this.payId = payId;
    }

    public String getInAppProductId() {
        return inappId;
    }

    public String getDeveloperPayload() {
        return payload;
    }

    public String getUseType() {
        return useType;
    }

    public String getPayId() {
        return payId;
    }


}
