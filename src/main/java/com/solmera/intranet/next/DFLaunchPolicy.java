/*
 * Pure static rules for handling launch intents. They classify a plain launcher start from its
 * action, category and data, and decide whether a launch should be ignored or should resume an
 * existing task. They also rewrite flags so the launch runs in an ordinary new task rather than a
 * separate document.
 */
package com.solmera.intranet.next;

import android.content.Intent;

final class DFLaunchPolicy {
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK;
    private static final int NEW_DOCUMENT = Intent.FLAG_ACTIVITY_NEW_DOCUMENT;

    private DFLaunchPolicy() {}

    static boolean isOrdinaryLauncher(String action, boolean launcherCategory, boolean hasData) {
        return Intent.ACTION_MAIN.equals(action) && launcherCategory && !hasData;
    }

    static boolean needsTaskNormalization(int flags) {
        // Flags holding both NEW_TASK and NEW_DOCUMENT still need normalizing, because
        // NEW_DOCUMENT is set.
        return (flags & NEW_TASK) == 0 || (flags & NEW_DOCUMENT) != 0;
    }

    static boolean shouldIgnoreLauncherIntent(boolean launched, boolean pendingWarmReturn, boolean ordinaryLauncher) {
        // Only a plain launcher start is ever ignored, and only once a launch has happened or a
        // warm return is pending.
        return ordinaryLauncher && (launched || pendingWarmReturn);
    }

    static boolean shouldResumeExistingTask(boolean taskRoot, boolean ordinaryLauncher,
                                            boolean browserLaunched, boolean deepLink) {
        // Neither the task root nor a deep link ever resumes an existing task.
        return !taskRoot && !deepLink && (ordinaryLauncher || browserLaunched);
    }

    static int taskFlags(int flags) {
        // Example: NEW_DOCUMENT alone becomes NEW_TASK alone.
        return (flags | NEW_TASK) & ~NEW_DOCUMENT;
    }
}
