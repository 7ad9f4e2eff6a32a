/*
 * Checks the Evernote platform through Platform calls: web sign-in, which stores the user id and
 * sandbox note store URL, and sharing a note with text, an image and a link resource. It also
 * covers sharing through the Evernote app without signing in, and user info. The share test shares
 * before signing in, and Browser.signIn finishes the sign-in that follows. The note then appears
 * last in the service's notes list, where its fields are checked by number.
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
		platform = results.platform("Evernote", EvernoteClient.class);
	}

	@Test
	public void signInKeepsTokenAndNoteStore() throws Exception {
		results.signIn(platform);
		assertEquals("8000001", platform.getDb().getUserId());
		assertEquals("https://sandbox.evernote.com/shard/s1/notestore", platform.getDb().get("notestoreUrl"));
	}

	@Test
	public void shareCreatesANoteWithTextImageAndALinkResource() throws Exception {
		File image = Results.image();
		// A resource whose content is a URL string; it becomes its own paragraph after the image.
		EvernoteResource<Object> link = new EvernoteResource<Object>();
		link.content = "https://example.com/more";
		Evernote.ShareParams sp = new Evernote.ShareParams();
		sp.title = "A part 002 note";
		sp.notebook = "Part 002";
		sp.resource = new EvernoteResource<?>[] {link};
		sp.setText("the text");
		sp.setImagePath(image.getPath());
		// Not signed in yet, so the share first opens the web sign-in; Browser.signIn completes it
		// and the share goes on.
		platform.share(sp);
		Browser.signIn();

		Object guid = results.next("complete 9").res.get("guid");
		Map<Integer, Object> note = evernote.notes.get(evernote.notes.size() - 1);
		assertEquals(text(note.get(1)), guid);
		assertEquals("A part 002 note", text(note.get(2)));
		// Content order is text paragraph, image as en-media with type image/png and a 32-digit
		// lowercase hex hash, then the link paragraph.
		assertTrue(text(note.get(3)).matches(".*<p>the text</p><p><en-media type=\"image/png\" hash=\"[0-9a-f]{32}\"/></p><p>https://example.com/more</p>.*"));
		// Field 13 holds the resources; the first is the image, with its bytes in field 3 of its
		// field-3 struct.
		Map<Integer, Object> resource = (Map<Integer, Object>) ((List<Object>) note.get(13)).get(0);
		assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) ((Map<Integer, Object>) resource.get(3)).get(3));
	}

	@Test
	public void shareThroughTheEvernoteAppNeedsNoSignIn() throws Exception {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.evernote";
		app.activityInfo.name = "com.evernote.NewNoteActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.evernote.action.CREATE_NEW_NOTE"), app);
		Evernote.ShareParams sp = new Evernote.ShareParams();
		sp.title = "From the app";
		sp.setText("app text");
		platform.share(sp);

		Activity page = Browser.open();
		ShadowActivity shadow = shadowOf(page);
		ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
		// The app request carries the share text in EXTRA_TEXT; an OK reply's note_guid becomes
		// the "complete 9" guid.
		assertEquals("app text", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		shadow.receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("note_guid", "guid-2"));
		assertEquals("guid-2", results.next("complete 9").res.get("guid"));
	}

	@Test
	public void userInfoKeepsTheNickname() throws Exception {
		results.signIn(platform);
		platform.showUser(null);
		// The result's name is the display name, while the nickname kept in the db is the username
		// "standin".
		assertEquals("Stand-in User", results.next("complete 8").res.get("name"));
		assertEquals("standin", platform.getDb().get("nickname"));
	}
}
