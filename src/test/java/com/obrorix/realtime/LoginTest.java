/*
 * Drives LoginActivity through its e-mail, password and button views and checks where it
 * navigates. A successful login finishes the activity and starts MainActivity; a refusal writes to
 * login_message and keeps the screen open. A session stored by an earlier login makes a fresh
 * LoginActivity forward to MainActivity at start, and logout clears that session. EMAIL, PASSWORD
 * and the accented pair are inherited from AppTestBase.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obrorix.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    private static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static String message(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.login_message)).getText().toString();
    }

    private static void assertOpened(Activity from, Class<?> next) {
        // getNextStartedActivity removes the intent it returns, so each call sees a different
        // start. If nothing was started it returns null, and the next line then fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void storedSessionOpensTheMainScreenAtStart() throws Exception {
        LoginActivity first = startLogin();
        logIn(first, EMAIL, PASSWORD);
        // Waiting for the first screen to finish ensures the session is stored before the second
        // LoginActivity starts.
        waitFor(first::isFinishing);

        assertOpened(startLogin(), MainActivity.class);
    }

    @Test
    public void loginOpensTheMainScreenAndRefusalsStay() throws Exception {
        LoginActivity login = startLogin();
        logIn(login, EMAIL, "");
        // No wait is needed here, so the empty-field check must set its message during the click
        // itself.
        assertEquals("Enter your e-mail and password.", message(login));

        logIn(login, EMAIL, "wrong");
        // A wrong password is only refused after an asynchronous reply, so the test polls until a
        // message appears.
        waitFor(() -> !message(login).isEmpty());
        assertEquals("Login failed.", message(login));
        assertFalse(login.isFinishing());

        logIn(login, EMAIL, PASSWORD);
        waitFor(login::isFinishing);
        assertOpened(login, MainActivity.class);
    }

    @Test
    public void accentedCredentialsLogIn() throws Exception {
        LoginActivity login = startLogin();
        logIn(login, ACCENTED_EMAIL, ACCENTED_PASSWORD);
        // Waiting for either outcome means a refusal fails at assertOpened instead of timing out.
        waitFor(() -> login.isFinishing() || !message(login).isEmpty());
        assertOpened(login, MainActivity.class);
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        LoginActivity login = startLogin();
        logIn(login, EMAIL, PASSWORD);
        waitFor(login::isFinishing);
        // MainActivity is built from the intent that LoginActivity started, which also consumes
        // that intent from the queue.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The click handler is called directly with a null view, so it must not use its argument.
        main.logoutButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored session must be gone before the login screen is reopened.
        assertFalse(ObrorixHttpClient.isEmpaLogged());
        assertOpened(main, LoginActivity.class);
    }
}
