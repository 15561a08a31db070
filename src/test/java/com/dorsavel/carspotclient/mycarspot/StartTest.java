/*
 * Walks the app's start from the splash through every onboarding page to the login screen,
 * checking each page title against ModelPresentationObject and checking that the email fields are
 * shown. It then prints the login's description and writes a screenshot using native graphics.
 */
package com.dorsavel.carspotclient.mycarspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): SplashActivity, the onboarding pages, their connect button, then the
 * login screen, printed and drawn to target/screenshots/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashLeadsThroughThePresentationPagesToTheLoginScreen() throws Exception {
        Activity presentation = AppHost.follow(AppHost.launch(SplashActivity.class));
        ViewPager pages = presentation.findViewById(R.id.viewpager);
        // There is one onboarding page per ModelPresentationObject value, in declaration order.
        assertEquals(ModelPresentationObject.values().length, pages.getAdapter().getCount());
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i);
            // Runs pending work so the page change settles before its title is compared.
            AppHost.idle();
            assertEquals(presentation.getString(ModelPresentationObject.values()[i].getTitleResId()), pages.getAdapter().getPageTitle(i));
        }

        presentation.findViewById(R.id.connectButton).performClick();
        Activity login = AppHost.follow(presentation);

        assertTrue(login instanceof MainActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.EditEmail).getVisibility());
        Button emailButton = login.findViewById(R.id.EmailButton);
        assertEquals(View.VISIBLE, emailButton.getVisibility());
        System.out.println(AppHost.describe(login));
        // Prints the path where AppHost saved the login screen's screenshot.
        System.out.println("Screenshot: " + AppHost.screenshot(login, "start"));
    }
}
