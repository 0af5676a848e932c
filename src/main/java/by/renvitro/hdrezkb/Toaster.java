/*
 * Static helpers that each show one fixed short error toast from any Context; they differ only in
 * their message text.
 */
package by.renvitro.hdrezkb;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static void showGenericError(Context context) {
        Toast.makeText(context, "Что-то не так \uD83D\uDE25", Toast.LENGTH_SHORT).show();
    }

    public static void showBrokenError(Context context) {
        Toast.makeText(context, "Что-то поломалось \uD83D\uDE25", Toast.LENGTH_SHORT).show();
    }

    public static void showBlockedError(Context context) {
        Toast.makeText(context, "Что-то поломалось или ресурс заблокирован \uD83D\uDE25", Toast.LENGTH_SHORT).show();
    }
}
