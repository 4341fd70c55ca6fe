/*
 * Contract for Tallera fragments: lifecycle hooks that the base classes' final callbacks forward
 * to, providers of inline texts and precache file names read in onCreate, and accessors for the
 * action bar parts. The nested helper starts one background task per precache entry, which opens
 * the file through FileLoader and closes it.
 */
package com.tallera.android.lib.fragments.face;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.files.FileLoader;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface TalleraFragmentInterface {
    String CONFIG_KEY_CONFIG = "config";
    String CONFIG_KEY_COMMAND = "command";
    String COMMANDS_SEPARATOR = ";";
    /**
     * A regular expression that escapes the pipe so String.split treats it literally: "a|b" splits
     * into a and b.
     */
    String COMMAND_ARGS_SEPARATOR = "\\|";

    void onActionBarCreated();

    void onCreateTallera(@Nullable Bundle savedInstanceState);

    View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    void onActivityCreatedTallera(@Nullable Bundle savedInstanceState);

    void onResumeTallera();

    void onPauseTallera();

    void onDestroyTallera();

    String getInlineTextsID();

    Map<String, Map<String, String>> getInlineTexts();

    /**
     * Names passed to EffFragmentHelper.precache in onCreate; null means nothing is loaded.
     */
    List<String> getPrecache();

    ViewGroup getActionBar();

    LinearLayout getRightBar();

    LinearLayout getLeftBar();

    RelativeLayout getTitleLayout();

    TextView getTitleView();

    ImageView getLogoView();

    RelativeLayout getCenterBar();

    /**
     * Matches Fragment.getActivity, so the fragment base classes satisfy it without extra code.
     */
    Activity getActivity();

    class EffFragmentHelper {
        // Loads each listed remote file in a background task and closes the stream right away.
        public static void precache(final Context context, List<String> list) {
            if (list != null) {
                for (String fileToLoad : list) {
                    // The prefix is added here, so list entries are given without it.
                    final String remoteFile = "rem://" + fileToLoad;

                    MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            // The third argument is passed as null; only opening the stream
                            // matters, and its bytes are never read.
                            InputStream ins = FileLoader.getInstance().loadFileAsStream(context, remoteFile, null);
                            if (ins != null) {
                                try {
                                    ins.close();
                                } catch (Exception e) {
                                }
                            }
                            return null;
                        }
                    });
                }
            }
        }
    }
}
