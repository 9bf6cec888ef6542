package net.bradalin.android.foundation;

import static net.bradalin.android.app.Fixture.rows;
import static net.bradalin.android.app.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.ui.ButtonPreference;
import net.bradalin.android.foundation.ui.dialogs.BradalinFullscreenDialogFragment;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.api.http.errors.HttpException;

@RunWith(RobolectricTestRunner.class)
public class FoundationControlsTest {
    public static class Host extends BradalinActivity<BradalinApp> implements BradalinDialogFragment.ActionHandler {
        int action = -1;

        @Override
        public void onDialogAction(BradalinDialogFragment<?> dialog, int action) {
            this.action = action;
            dialog.dismiss();
        }
    }

    public static class NoteDialog extends BradalinFullscreenDialogFragment<BradalinApp> {
        public NoteDialog() {
        }

        public NoteDialog(Builder builder) {
            super(builder);
        }

        @Override
        protected View getDialogContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setText("Body");
            return text;
        }
    }

    @Test
    public void fullscreenDialogShowsTitleContentAndButtonThatReportsItsAction() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        new NoteDialog(new BradalinFullscreenDialogFragment.Builder(host).setTitle("Note").setButtonText("Close"))
                .showFullscreen(host.getSupportFragmentManager(), "note");
        waitFor(() -> rows(host.findViewById(android.R.id.content)).contains("Body"));
        assertTrue(rows(host.findViewById(android.R.id.content)).containsAll(java.util.Arrays.asList("Note", "Close")));

        host.findViewById(net.bradalin.android.foundation.R.id.dlg_button).performClick();
        waitFor(() -> !rows(host.findViewById(android.R.id.content)).contains("Body"));
        assertEquals(0, host.action);
    }

    @Test
    public void buttonPreferenceIsOneButtonWithItsTitleAndListener() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ButtonPreference preference = new ButtonPreference(host, null);
        boolean[] clicked = {false};
        preference.setTitle("Sign out");
        preference.setOnClickListener(v -> clicked[0] = true);

        Button button = (Button) preference.getView(null, new FrameLayout(host));
        assertEquals("Sign out", button.getText().toString());
        button.performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void apiErrorCausesComeFromTheServiceErrorAlsoWhenWrapped() {
        assertEquals(1, ApiErrors.cause(new HttpException.Unauthorized("token")));
        assertEquals(4, ApiErrors.cause(new RuntimeException(new HttpException.NotFound("file"))));
        assertEquals(0, ApiErrors.cause(new HttpException.Conflict("name")));
        assertEquals(0, ApiErrors.cause(new IOException("down")));
    }
}
