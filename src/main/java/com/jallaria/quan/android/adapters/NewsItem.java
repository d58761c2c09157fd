/*
 * Holds one news entry as plain strings read from a JSON object. The constructor reads every field
 * with optString, so a missing key becomes an empty string, not null. NewsAdapter reads these
 * values directly: the hit count as display text, the date parsed as epoch seconds, and the thumb
 * and url for loading and opening. The setters let any field be replaced after parsing.
 */
package com.jallaria.quan.android.adapters;

import org.json.JSONObject;

public class NewsItem {
    private String id;
    private String type;
    private String title;
    /**
     * Kept as a string because it is shown as text and never computed with.
     */
    private String hits;
    private String description;
    private String copyfrom;
    private String thumb;
    /**
     * Epoch seconds as text; NewsAdapter parses it with Long.parseLong.
     */
    private String date;
    private String url;

    public NewsItem(JSONObject item) {
        setId(item.optString("id"));
        setType(item.optString("type"));
        setTitle(item.optString("title"));
        setHits(item.optString("hits"));
        setDescription(item.optString("description"));
        setCopyfrom(item.optString("copyfrom"));
        setThumb(item.optString("thumb"));
        setDate(item.optString("date"));
        // This key is upper case, unlike the others, and JSON keys are case-sensitive, so a
        // lower-case "url" key would leave this empty.
        setUrl(item.optString("URL"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCopyfrom() {
        return copyfrom;
    }

    public void setCopyfrom(String copyfrom) {
        this.copyfrom = copyfrom;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
