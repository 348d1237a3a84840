/*
 * Extends the URL-to-ImageView binding with a FrameLayout case: the bound value is a Boolean, and
 * a false value gives the frame a grey foreground through the library's Utils.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import at.apa.pdfwlclient.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GreyedViewBinder extends DownloadViewBinder  {
    private List<Map<String, Object>> data;



    public GreyedViewBinder(Activity ctx, List<Map<String, Object>> data, File downloadDir) {
        super(ctx, downloadDir);
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean result = false;

        if (view instanceof FrameLayout) {
            Boolean exists = (Boolean)data;
            FrameLayout frame = (FrameLayout) view;
            // data must be a non-null Boolean; true leaves the frame as it is, and true is
            // returned either way so SimpleAdapter adds no binding of its own.
            if (!exists) {
                Utils.setGreyForgroundFrameLayout(frame);
            }
            result = true;
        } else {
            result = super.setViewValue(view, data, textRepresentation);
        }
        return result;
    }
}
