package com.ralrano;

import static org.junit.Assert.assertEquals;

import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.model.login.BaseLoginPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestCase {

    @Test
    public void withoutTokenTheSplashEndsOnTheLoginPage() {
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        pass(5000);
        assertEquals(BaseLoginPager.class.getName(), started(flow).getComponent().getClassName());
    }
}
