package com.brareno.ui.activity;

/**
 * Portrait twin of PPPurchaseGoogleLocalPrice: the same screen, declared with portrait orientation in the
 * manifest.
 */
public class PPPurchaseGoogleLocalPrice_port extends PPPurchaseGoogleLocalPrice {
}
