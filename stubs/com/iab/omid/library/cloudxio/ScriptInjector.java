// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.ScriptInjector.
// Puts the script in a <script> tag right after <head> (or <html>), else in front of the markup.
package com.iab.omid.library.cloudxio;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || html == null) {
            throw new IllegalArgumentException("Script content and HTML cannot be null");
        }
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase();
        for (String anchor : new String[] {"<head", "<html"}) {
            int start = lower.indexOf(anchor);
            if (start >= 0) {
                int end = html.indexOf('>', start);
                if (end >= 0) {
                    return html.substring(0, end + 1) + tag + html.substring(end + 1);
                }
            }
        }
        return tag + html;
    }
}
