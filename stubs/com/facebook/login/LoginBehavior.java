// Stand-in for Facebook SDK 4's LoginBehavior (the sign-in stand-in ignores it).
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
