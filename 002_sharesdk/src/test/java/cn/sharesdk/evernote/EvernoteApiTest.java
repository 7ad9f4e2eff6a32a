/*
 * Drives EvernoteApi directly, without a Platform, against the EvernoteService from
 * StandIn.service. setUp performs the whole web sign-in, so every test starts signed in with a
 * token and note store URL in the host db. After the sign-in it copies the token and noteStoreUrl
 * from the "complete 1" result into the db and loads the URL back into the api. The tests then
 * read the user, create notes, check the error for a required field, and share through the
 * Evernote app. Created notes are checked by field number as the service records them.
 */
package cn.sharesdk.evernote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.EvernoteService.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.sharesdk.framework.ApiHost;
import cn.sharesdk.framework.Results;
import standin.Browser;
import standin.EvernoteService;
import standin.StandIn;

/** Part 001's EvernoteApi over 003's Thrift writer and readers, web client and share page. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class EvernoteApiTest {
	private EvernoteService evernote;
	private EvernoteApi api;
	private Context context = RuntimeEnvironment.getApplication();
	private Results results = new Results();

	@Before
	public void setUp() throws Exception {
		evernote = StandIn.service(EvernoteService.class);
		// Called before getInstance so the api is built around this test's host and not one from
		// an earlier test.
		Results.forget(EvernoteApi.class);
		ApiHost host = new ApiHost(context);
		api = EvernoteApi.getInstance(host);
		// Points the api at the sandbox note store before any token is set or sign-in starts.
		api.initNoteStore("sandbox");
		api.setTokenAndSecret("test-evernote-key", "test-evernote-secret");
		api.authorize(results);
		Browser.signIn();
		HashMap<String, Object> signedIn = results.next("complete 1").res;
		// The result key is "noteStoreUrl" but the db key is "notestoreUrl"; loadNotestoreUrl
		// reads the db, so both puts must come before it.
		host.getDb().putToken((String) signedIn.get("token"));
		host.getDb().put("notestoreUrl", (String) signedIn.get("noteStoreUrl"));
		api.loadNotestoreUrl(host.getDb());
	}

	@Test
	public void signInGivesTheUserAndAPublicProfile() throws Throwable {
		// A null name returns the signed-in user; a username returns a public profile whose id is
		// an integer.
		assertEquals("standin", api.getUser(context, null).get("username"));
		assertEquals(8000001, api.getUser(context, "standin").get("id"));
	}

	@Test
	public void createNoteWithTextAndAFileInItsNotebook() throws Throwable {
		File image = Results.image();
		EvernoteResource<String> text = new EvernoteResource<String>();
		text.content = "part 001 text & more";
		EvernoteResource<File> file = new EvernoteResource<File>();
		file.content = image;
		ArrayList<EvernoteResource<?>> items = new ArrayList<EvernoteResource<?>>();
		items.add(text);
		items.add(file);
		// One text and one file resource, a notebook name, and tag "t". In the recorded note,
		// field 1 is the guid returned, field 3 the content, and field 13 the resource list. The
		// text is escaped, so "&" becomes "&amp;" inside a paragraph.
		HashMap<String, Object> created = api.createNote(context, null, "Part 001", "A 001 note", items, new String[] {"t"}, false);

		Map<Integer, Object> note = evernote.notes.get(evernote.notes.size() - 1);
		assertEquals(text(note.get(1)), created.get("guid"));
		assertTrue(text(note.get(3)).contains("<p>part 001 text &amp; more</p>"));
		Map<Integer, Object> resource = (Map<Integer, Object>) ((List<Object>) note.get(13)).get(0);
		// The first resource's field 3 is a struct whose field 3 holds the raw file bytes.
		assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) ((Map<Integer, Object>) resource.get(3)).get(3));
		// The notebook name creates a new notebook, recorded last, with its name in field 2.
		assertEquals("Part 001", text(evernote.notebooks.get(evernote.notebooks.size() - 1).get(2)));
	}

	@Test
	public void aNoteWithoutTitleIsTheErrorTheReaderThrows() throws Throwable {
		try {
			api.createNote(context, null, null, null, new ArrayList<EvernoteResource<?>>(), null, false);
			// This AssertionError is itself caught below; its message then fails the assertEquals,
			// so the test still fails.
			throw new AssertionError("an untitled note was made");
		} catch (Throwable t) {
			// The message is the required-field error read back from the service reply for the
			// missing Note.title.
			assertEquals("Note.title (DATA_REQUIRED)", t.getMessage());
		}
	}

	@Test
	public void shareNoteThroughTheEvernoteApp() throws Exception {
		// Before any resolve info is registered no activity handles CREATE_NEW_NOTE; registering
		// one turns the check true.
		assertFalse(api.isEvernoteInstalled());
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.evernote";
		app.activityInfo.name = "com.evernote.NewNoteActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.evernote.action.CREATE_NEW_NOTE"), app);
		assertTrue(api.isEvernoteInstalled());
		api.shareNote(context, results, null, null, "From 001", new ArrayList<EvernoteResource<?>>(), null, false);

		ShadowActivity page = shadowOf(Browser.open());
		// The share page starts the app for a result with the title in EXTRA_TITLE; an OK reply
		// carrying note_guid completes as "complete 9" with that guid.
		ShadowActivity.IntentForResult sent = page.getNextStartedActivityForResult();
		assertEquals("From 001", sent.intent.getStringExtra(Intent.EXTRA_TITLE));
		page.receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("note_guid", "guid-001"));
		assertEquals("guid-001", results.next("complete 9").res.get("guid"));
	}
}
