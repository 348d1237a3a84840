/*
 * Subclass that wires the annotated fields of MainFragment. It sets app and restores kiosk from
 * saved state before the parent's onCreate, and inflates fragment_main when the parent supplies no
 * view. After the view is created, it assigns each view field by id, then calls afterViews and
 * setDensity in that order. It also saves kiosk under the "kiosk" key and offers a builder that
 * creates instances with an empty argument bundle.
 */
package com.fenlavik.salzburgerwoche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivex.epaper.model.Kiosk;

public final class MainFragment_
    extends MainFragment {

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so app and the restored kiosk are already set when
        // MainFragment.onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        app = ((Application) getActivity().getApplication());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        // Fields are assigned before afterViews, which needs coverFlowContainer and coverflowTitle
        // to build the cover flow.
        coverFlowContainer = ((FrameLayout) findViewById(R.id.coverflow_content));
        adWebView = ((WebView) findViewById(R.id.adWebView));
        content = findViewById(R.id.fragment_main);
        secondary = ((LinearLayout) findViewById(R.id.fragment_main_secondary));
        special = ((LinearLayout) findViewById(R.id.fragment_main_special));
        gallery = ((Gallery) findViewById(R.id.gallery));
        coverflowTitle = ((TextView) findViewById(R.id.coverflow_title));
        afterViews();
        setDensity();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static MainFragment_.FragmentBuilder_ builder() {
        return new MainFragment_.FragmentBuilder_();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putSerializable("kiosk", kiosk);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // The kiosk is stored as a Serializable under the same key that onSaveInstanceState
            // writes.
            kiosk = ((Kiosk) savedInstanceState.getSerializable("kiosk"));
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public MainFragment build() {
            MainFragment_ fragment_ = new MainFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
