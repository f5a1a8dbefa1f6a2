package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Parses the editions list of a publication on a background thread and reports it on the main
 * thread, newest first. The list is a JSON array of objects whose keys are the PS_Edition field
 * names (editionguid, pubguid, name, pubName, date as yyyy-MM-dd, pages, url); it is sorted by
 * date, newest first. A body that does not parse reports failed().
 */
public class EditionsParserTask extends AsyncTask<String, Void, ArrayList<PS_Edition>> {

    public Listeners.EditionsListener editionsListener;

    @Override
    protected ArrayList<PS_Edition> doInBackground(String... params) {
        try {
            // The whole body must be one array of objects. A single non-object element throws, and
            // the whole list is reported as failed.
            JSONArray array = new JSONArray(params[0]);
            ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                PS_Edition edition = new PS_Edition();
                // Missing keys stay null. Numbers pass through toText, so pages 12 becomes "12".
                edition.editionguid = TemplateTask.text(json, "editionguid");
                edition.pubguid = TemplateTask.text(json, "pubguid");
                edition.name = TemplateTask.text(json, "name");
                edition.pubName = TemplateTask.text(json, "pubName");
                edition.date = TemplateTask.text(json, "date");
                edition.pages = TemplateTask.text(json, "pages");
                edition.url = TemplateTask.text(json, "url");
                editions.add(edition);
            }
            Collections.sort(editions, new Comparator<PS_Edition>() {
                @Override
                public int compare(PS_Edition a, PS_Edition b) {
                    // Comparing the strings works because yyyy-MM-dd sorts alphabetically in date
                    // order. Missing dates count as "" and end up last, and equal dates keep their
                    // input order.
                    String dateA = a.date == null ? "" : a.date;
                    String dateB = b.date == null ? "" : b.date;
                    return dateB.compareTo(dateA);
                }
            });
            return editions;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PS_Edition> editions) {
        // editions is null only when parsing threw.
        if (editions == null)
            editionsListener.failed();
        else
            editionsListener.complete(editions);
    }
}
