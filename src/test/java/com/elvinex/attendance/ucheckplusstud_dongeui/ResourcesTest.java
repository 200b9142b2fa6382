package com.elvinex.attendance.ucheckplusstud_dongeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void introLayoutInflatesWithItsPermissionButton() {
        Context context = RuntimeEnvironment.getApplication();
        View intro = LayoutInflater.from(context).inflate(R.layout.intro, null);
        assertNotNull(intro.findViewById(R.id.splash_intro_rl));
        assertEquals(View.GONE, intro.findViewById(R.id.runtime_permission_introduce_ll).getVisibility());
        assertEquals("전자출결", context.getString(R.string.app_name));
    }
}
