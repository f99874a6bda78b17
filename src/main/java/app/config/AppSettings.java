/*
 * Builds two static strings when the class loads. tag joins the first six or seven entries of
 * parts and then a suffix; label gets a second piece appended after tag is built.
 */
package app.config;

import app.api.mapper.AppState;
import app.broadcast.ui.NextMatchController;
import app.model.User;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.StringUtils;
import app.util.Util;

import java.util.List;

public class AppSettings {

    public static String tag;

    public static String label;

    static {
        label = "<KEY_PART_1>";
        String[] parts = {"<P1>", "<P2>", "<P3>", "<P4>", "<P5>", "<P6>", "<P7>"};
        int i = 0;
        // the checks decide how many parts go into the tag
        int size;
        try {
            boolean implement = !"G".equals(null);
            List<Long> matchedIds = NextMatchController.matchedIds;
            implement = StringUtils.isEmpty(null) && implement;
            implement = StringUtils.isEmpty(null) && implement;
            User user = AppState.instance.cache;
            implement = !(user != null && user.isFemale()) && implement;
            implement = !AppUtils.isCurrentUser(Long.valueOf(-1L)) && implement;
            // Seven parts are used only if every check leaves implement true, such as no cached
            // female user and -1 not being the current user; otherwise six. An exception in the
            // checks is reported and seven are used.
            size = implement ? 7 : 6;
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
            size = 7;
        }

        String built = "";
        for (; i < size; i++) {
            built = Util.builderOf(built).append(parts[i]).toString();
        }
        tag = Util.concatTwo(built, "<KEY_SUFFIX>");
        label = Util.appendTwoAndBuild(new StringBuilder(), label, "<KEY_PART_2>");
    }

}
