/*
 * Stand-in for the Android support library's obfuscated alert dialog `c` and its builder `c.a`,
 * which no registry here serves. The builder's field `a` holds the dialog's parameters: a the
 * context, f the title, l the negative button's text, n its listener.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {

        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the positive button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
