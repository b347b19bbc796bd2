package com.brareno.ui.activity.login;

/**
 * The same sign-in screen for PPImpl's _DMQ login pair; only the caller's guest fallback differs
 * (loginByGuest_share_tq).
 */
public class GamePlayLogin_DMQ extends GamePlayLogin {
}
