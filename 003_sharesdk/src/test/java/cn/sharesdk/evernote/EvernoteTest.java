/*
 * Runs the Evernote platform under Robolectric against an EvernoteService from StandIn: OAuth
 * sign-in, a note share with text, image and a resource, a note refused for lacking a title, a
 * share through an installed Evernote app, and user lookups. Results are read in order from the
 * Results listener. The service records notes and notebooks as maps keyed by field number.
 */
package cn.sharesdk.evernote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.EvernoteService.text;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.EvernoteService;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class EvernoteTest {
	private EvernoteService evernote;
	private Platform platform;
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		evernote = StandIn.service(EvernoteService.class);
		// Grants INTERNET, clears any static EvernoteClient instance left by an earlier test, and
		// attaches results as the listener.
		platform = results.platform("Evernote", EvernoteClient.class);
	}

	@Test
	public void signInThroughOAuthKeepsTokenAndNoteStore() throws Exception {
		results.signIn(platform);
		assertTrue(platform.isValid());
		assertEquals("8000001", platform.getDb().getUserId());
		assertEquals("https://sandbox.evernote.com/shard/s1/notestore", platform.getDb().get("notestoreUrl"));
	}

	@Test
	public void shareCreatesANoteWithTextImageAndResourcesInItsNotebook() throws Exception {
		File image = Results.image();
		EvernoteResource<Object> extra = new EvernoteResource<Object>();
		extra.content = "Tom & Jerry <3";
		Evernote.ShareParams sp = new Evernote.ShareParams();
		sp.title = "A note";
		sp.notebook = "Stand-in Notes";
		sp.tags = new String[] {"t1"};
		sp.resource = new EvernoteResource<?>[] {extra};
		sp.setText("the text");
		sp.setImagePath(image.getPath());
		// No sign-in came first, so the share waits on the page; after Browser.signIn the next
		// result is the share's, action 9.
		platform.share(sp);
		Browser.signIn();

		Results.Result result = results.next("complete 9");
		Map<Integer, Object> note = evernote.notes.get(evernote.notes.size() - 1);
		assertEquals(result.res.get("guid"), text(note.get(1)));
		assertEquals("A note", text(note.get(2)));
		// The body must hold the text paragraph, then the image as an en-media tag with a
		// 32-hex-digit hash, then the extra resource's content escaped, so "Tom & Jerry <3"
		// appears as "Tom &amp; Jerry &lt;3".
		assertTrue(text(note.get(3)).matches(".*<p>the text</p><p><en-media type=\"image/png\" hash=\"[0-9a-f]{32}\"/></p><p>Tom &amp; Jerry &lt;3</p>.*"));
		Map<Integer, Object> resource = (Map<Integer, Object>) ((List<Object>) note.get(13)).get(0);
		// Field 13 lists the note's resources; field 3 of the first one, then field 3 inside that,
		// must equal the image file's bytes.
		assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) ((Map<Integer, Object>) resource.get(3)).get(3));
		Map<Integer, Object> notebook = evernote.notebooks.get(evernote.notebooks.size() - 1);
		assertEquals("Stand-in Notes", text(notebook.get(2)));
		// The note's field 11 must match field 1 of the newest notebook, tying the note to the
		// notebook named by sp.notebook.
		assertEquals(text(notebook.get(1)), text(note.get(11)));
		assertEquals("t1", text(((List<Object>) note.get(15)).get(0)));
	}

	@Test
	public void aNoteWithoutTitleIsTheErrorTheReaderThrows() throws Exception {
		results.signIn(platform);
		Evernote.ShareParams sp = new Evernote.ShareParams();
		sp.setText("untitled");
		platform.share(sp);
		assertEquals("Note.title (DATA_REQUIRED)", results.next("error 9").error.getMessage());
	}

	@Test
	public void shareThroughTheEvernoteApp() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.evernote";
		app.activityInfo.name = "com.evernote.NewNoteActivity";
		// Registering an activity for the CREATE_NEW_NOTE action makes the share go out as that
		// intent, and this test needs no sign-in.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.evernote.action.CREATE_NEW_NOTE"), app);
		Evernote.ShareParams sp = new Evernote.ShareParams();
		sp.title = "From the app";
		sp.setText("app text");
		platform.share(sp);

		Activity page = Browser.open();
		ShadowActivity shadow = shadowOf(page);
		ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
		assertEquals("com.evernote.action.CREATE_NEW_NOTE", sent.intent.getAction());
		assertEquals("From the app", sent.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("app text", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		// Feeding back RESULT_OK with a note_guid extra is what produces the share result, whose
		// guid is taken from that extra.
		shadow.receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("note_guid", "guid-1"));
		assertEquals("guid-1", results.next("complete 9").res.get("guid"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void userInfoOwnAndPublic() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		assertEquals("Stand-in User", results.next("complete 8").res.get("name"));
		assertEquals("standin", platform.getDb().get("nickname"));

		platform.showUser("standin");
		// A lookup by name returns the id as an Integer, 8000001, unlike the string kept by
		// getUserId.
		assertEquals(8000001, results.next("complete 8").res.get("id"));
	}
}
