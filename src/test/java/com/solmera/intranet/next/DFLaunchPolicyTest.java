/*
 * Checks the pure launch rules in DFLaunchPolicy with plain flag and boolean inputs, without
 * Robolectric. The tests cover four rules: when a launch intent's task flags need fixing and what
 * they become, which intents count as an ordinary launcher start, when a launcher intent is
 * ignored, and when an existing task is resumed.
 */
package com.solmera.intranet.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class DFLaunchPolicyTest {
    @Test
    public void taskAndLauncherRules() {
        // An unrelated flag that taskFlags must carry through unchanged.
        int other = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Normalization is needed unless NEW_TASK is set and NEW_DOCUMENT is not.
        assertFalse(DFLaunchPolicy.needsTaskNormalization(Intent.FLAG_ACTIVITY_NEW_TASK | other));
        assertTrue(DFLaunchPolicy.needsTaskNormalization(other));
        assertTrue(DFLaunchPolicy.needsTaskNormalization(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
        // NEW_DOCUMENT is dropped and NEW_TASK added, so NEW_DOCUMENT|CLEAR_TOP becomes
        // NEW_TASK|CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | other,
                DFLaunchPolicy.taskFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | other));

        // Only ACTION_MAIN with the second argument true and the third false counts as an ordinary
        // launcher start.
        assertTrue(DFLaunchPolicy.isOrdinaryLauncher(Intent.ACTION_MAIN, true, false));
        assertFalse(DFLaunchPolicy.isOrdinaryLauncher(Intent.ACTION_MAIN, false, false));
        assertFalse(DFLaunchPolicy.isOrdinaryLauncher(Intent.ACTION_MAIN, true, true));
        assertFalse(DFLaunchPolicy.isOrdinaryLauncher(Intent.ACTION_VIEW, true, false));

        // Ignored only when the third argument is true and the first or second is true.
        assertTrue(DFLaunchPolicy.shouldIgnoreLauncherIntent(true, false, true));
        assertTrue(DFLaunchPolicy.shouldIgnoreLauncherIntent(false, true, true));
        assertFalse(DFLaunchPolicy.shouldIgnoreLauncherIntent(false, false, true));
        assertFalse(DFLaunchPolicy.shouldIgnoreLauncherIntent(true, true, false));

        // Resumes only when the first and fourth arguments are false and the second or third is
        // true.
        assertTrue(DFLaunchPolicy.shouldResumeExistingTask(false, true, false, false));
        assertTrue(DFLaunchPolicy.shouldResumeExistingTask(false, false, true, false));
        assertFalse(DFLaunchPolicy.shouldResumeExistingTask(true, true, true, false));
        assertFalse(DFLaunchPolicy.shouldResumeExistingTask(false, true, true, true));
        assertFalse(DFLaunchPolicy.shouldResumeExistingTask(false, false, false, false));
    }
}
