package com.solmera.intranet.next;

import android.content.Intent;

final class DFLaunchPolicy {
    /**
     * Same bit values as the platform's Intent.FLAG_ACTIVITY_NEW_TASK and
     * FLAG_ACTIVITY_NEW_DOCUMENT.
     */
    private static final int NEW_TASK = 0x10000000;
    private static final int NEW_DOCUMENT = 0x00080000;

    private DFLaunchPolicy() {}

    static boolean isOrdinaryLauncher(String action, boolean launcherCategory, boolean customImageCapture) {
        return Intent.ACTION_MAIN.equals(action) && launcherCategory && !customImageCapture;
    }

    static boolean needsTaskNormalization(int flags) {
        // True when NEW_TASK is missing or NEW_DOCUMENT is set. These are the two cases that
        // taskFlags corrects.
        return (flags & NEW_TASK) == 0 || (flags & NEW_DOCUMENT) != 0;
    }

    static boolean shouldIgnoreLauncherIntent(boolean hasTask, boolean taskRootMatches, boolean ordinaryLauncher) {
        return ordinaryLauncher && (hasTask || taskRootMatches);
    }

    static boolean shouldResumeExistingTask(boolean ordinaryLauncher, boolean sourceReorder,
                                            boolean taskExists, boolean ignoreLauncher) {
        // Launcher intents never resume a task, and ignoring one takes precedence over resuming.
        return !ordinaryLauncher && !ignoreLauncher && (sourceReorder || taskExists);
    }

    static int taskFlags(int flags) {
        // Example: 0x00080000 becomes 0x10000000.
        return (flags | NEW_TASK) & ~NEW_DOCUMENT;
    }
}
