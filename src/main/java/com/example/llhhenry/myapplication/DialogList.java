/*
 * An empty DialogFragment subclass that adds nothing to the support library's dialog behaviour.
 */
package com.example.llhhenry.myapplication;

import android.support.v4.app.DialogFragment;

public class DialogList extends DialogFragment{
}
