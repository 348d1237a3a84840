/*
 * Hands the epaper library what it needs from the app object given at construction, mainly its
 * internal download manager; the remaining overrides either build objects directly or do nothing.
 */
package com.fenlavik.salzburgerwoche;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.IEpaperHandler;

import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.Kiosk;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Handler for the epaper library that supplies the download manager, builds IssueImpl issues from a
 * directory and key, and opens the app's settings. Kiosk, issue listing and date-based creation
 * throw UnsupportedOperationException, so callers must not reach them.
 */
public class EpaperHandler extends AbstractEpaperHandler implements IEpaperHandler {

    private Application app;

    public EpaperHandler(Application app) {
        this.app = app;
    }

    @Override
    public Kiosk reloadKiosk() throws Exception {
        throw new UnsupportedOperationException("reload Kiosk");

    }

    @Override
    public Kiosk getKiosk() throws Exception {
        throw new UnsupportedOperationException("getKiosk");
    }

    @Override
    public List<IIssue> getIssues() {
        throw new UnsupportedOperationException("getIssues");
    }

    @Override
    public IDownloadManager getDownloadManager() {
        // Each call asks the Application, so the handler holds no manager of its own.
        return app.getInternalDownloadManager();
    }

    /**
     * Does nothing, so starting or stopping the manager through this handler has no effect.
     */
    @Override
    public void startDownloadManger() {

    }

    @Override
    public void stopDownloadManager() {

    }

    @Override
    public IIssue createIssue(File downloadDirectory, String key) {
        // A new IssueImpl is created on each call; nothing is cached.
        return new IssueImpl(downloadDirectory, key);
    }

    @Override
    public IIssue createIssue(Date date) {
        throw new UnsupportedOperationException("createIssue");
    }

    @Override
    public void openSettings(Context ctx) {
        ctx.startActivity(new Intent(ctx, SettingsActivity.class));
    }

    @Override
    public Bitmap getIcon(String type, int size, int index, float count) {
        // No icon is supplied for any type, size or index.
        return null;
    }
}
