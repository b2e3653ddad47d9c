package com.rennovan.mba;

import android.content.Context;
import android.widget.Toast;

public class AuthUtil {

    /**
     * Code 401 means the saved token has expired: it is removed from qqhk_data and the message is
     * shown, or a default one when it is empty. Any other code does nothing.
     */
    public static void checkTokenExpiry(Context context, int code, String message) {
        if (code != 401) return;
        context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).edit().remove("token").apply();
        Toast.makeText(context, message == null || message.isEmpty() ? "登录已过期，请重新登录" : message,
                Toast.LENGTH_SHORT).show();
    }
}
