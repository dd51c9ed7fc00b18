package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated appcompat class android.support.v7.app.c (its AlertDialog) that the
 * screens call: the registry serves appcompat-v7 28.0.0, but its AlertDialog stands under its own
 * name and no class there is named c.a, so this class is written here. Its builder hands on to the
 * framework's android.app.AlertDialog.Builder.
 */
public class c {

    /** AlertDialog builder with the obfuscated method names the screens call. */
    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** No effect: the obfuscated call carries no argument. */
        public a a() {
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive ("OK") button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative ("Cancel") button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
