package com.rallerex.imspersonal.newsan.ui;

/**
 * Implemented by activities that start a login flow and must receive its outcome.
 */
public interface AuthorizableActivity {

    /**
     * Called with the result of the login process.
     * 
     * @param requestCode The original request code.
     * @param resultCode The result code indicating if the user has logged in successfully or
     *        not.
     */
    void onLoginResult(int requestCode, int resultCode);

}
