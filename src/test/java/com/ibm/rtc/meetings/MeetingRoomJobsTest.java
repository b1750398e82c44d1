package com.ibm.rtc.meetings;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvas;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtc.meetings.documents.AttachmentController;
import com.ibm.rtc.meetings.documents.actions.DownloadContentAction;
import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.slides.ThumbnailUtil;
import com.ibm.rtc.meetings.documents.slides.ui.SlidesRecorder;
import com.ibm.rtc.meetings.documents.slides.ui.ThumbnailView;
import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.documents.tools.ui.LaserPointer;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.HttpRtcController;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.standin.RtcServer;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Alice in meeting room "standup" on the room server stand-in; the test plays the room's window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeetingRoomJobsTest {

	static RtcServer server;
	static Display display;
	static Session session;
	static SlidesContent slides;
	/**
	 * A copy-on-write list lets await remove a match while it iterates over a snapshot.
	 */
	static final List<Notification> heard = new CopyOnWriteArrayList<Notification>();

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		display = Display.getDefault();
		server = new RtcServer();
		// Port 0 lets the server choose a free port, read back by getPort.
		server.start(0);
		String url = "http://127.0.0.1:" + server.getPort();
		// Four dispatchers: two for the HTTP client, one for the controller and one for the
		// attachment controller.
		DefaultCommandDispatcher[] d = new DefaultCommandDispatcher[4];
		for (int i = 0; i < d.length; i++) {
			(d[i] = new DefaultCommandDispatcher()).start();
		}
		NotificationCenter center = NotificationCenter.getNotificationCenter("standup");
		// Listeners are added before connecting so the first update after join cannot be missed.
		for (String type : new String[] {RtcControllerEvent.UPDATE_EVENT, "ContentAdded", "THUMBNAIL_AVAILABLE", "RecordingKeyframeEvent", "DownloadComplete"}) {
			center.addNotificationListener(type, heard::add);
		}
		HttpClientManager client = new HttpClientManager(d[0], d[1], center);
		client.connect(url, "alice", "alice-pw", null);
		client.login();
		session = new Session(url, "standup", client, new HttpRtcController(5, client, center, d[2]));
		new AttachmentController(session, d[3]);
		session.join("Alice");
		// The first room update shows the join has taken effect before the upload.
		await(RtcControllerEvent.UPDATE_EVENT, n -> true);

		// three slides, shared as a zip of page images
		File zip = dir.resolve("plan.zip").toFile();
		// Each page is 400x300 and filled with one colour. Entry names come from getRGB, so they
		// differ and keep RED, GREEN, BLUE order.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Color color : new Color[] {Color.RED, Color.GREEN, Color.BLUE}) {
				BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = page.getGraphics();
				g.setColor(color);
				g.fillRect(0, 0, 400, 300);
				out.putNextEntry(new ZipEntry("slide" + color.getRGB() + ".png"));
				ImageIO.write(page, "png", out);
			}
		}
		PostMethod post = new PostMethod(url + "/DocumentShare/standup");
		post.setRequestEntity(new MultipartRequestEntity(new Part[] {new FilePart("file", zip)}, post.getParams()));
		assertEquals(200, client.execMethod(post));
		// The server announces the shared zip as ContentAdded, and its data is the SlidesContent
		// every later test uses.
		slides = (SlidesContent) await("ContentAdded", n -> true).getData();
	}

	/**
	 * Polls for up to 10 seconds and removes the first match, so repeated awaits for one type each
	 * take a new notification. When no SWT event is waiting, a 20 ms timer wakes display.sleep so
	 * the list is checked again. On timeout fail throws, so the return only satisfies the
	 * compiler.
	 */
	static Notification await(String type, Predicate<Notification> match) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Notification n : heard) {
				if (n.getType().equals(type) && match.test(n)) {
					heard.remove(n);
					return n;
				}
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
		return fail("no " + type);
	}

	/** The room's map operation on that key. */
	static OperationMemento awaitOp(String map, String key, String operation) {
		// The array lets the lambda record the matching operation; if one update holds several
		// matches, the last one is kept.
		OperationMemento[] found = new OperationMemento[1];
		await(RtcControllerEvent.UPDATE_EVENT, n -> {
			for (Object op : ((RtcControllerEvent) n.getData()).getUpdate().getOperationsForContainer(map)) {
				OperationMemento o = (OperationMemento) op;
				if (key.equals(o.getKey()) && operation.equals(o.getOperationName())) {
					found[0] = o;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	@Order(1)
	void sharedSlidesAreDownloadedThroughTheSaveDialog() throws Exception {
		assertEquals("plan.zip", slides.getFileName());
		assertEquals(3, slides.getPageCount());
		// the server's policies came with the join (no ms.12: download allowed); the room gives the permission
		DownloadContentAction action = new DownloadContentAction();
		action.initialize(session, slides);
		// Alice has no download permission yet, so the action stays hidden until the room grants
		// it.
		assertFalse(action.isVisible());
		session.getRtcController().updateMapEntry("standup", "meetings.map.permissions", "alice", "download,share", null);
		// The update that adds Alice's permission entry must arrive before visibility is checked
		// again.
		awaitOp("meetings.map.permissions", "alice", "add");
		assertTrue(action.isVisible());
		DownloadContentAction hidden = new DownloadContentAction();
		PolicyCache.getPolicyCache().setPolicies(session.getHostURL(), "alice", Map.of("ms.12", "false"));
		// With ms.12 set to false for this host and user, a new action stays hidden.
		hidden.initialize(session, slides);
		assertFalse(hidden.isVisible());

		// from the room's window, the save dialog gets the file's name; the user types where to save it
		Shell room = new Shell(display);
		room.open();
		room.forceActive();
		// Pumps events until the room shell is active or the queue is empty, so the dialog opens
		// over it.
		while (display.getActiveShell() != room && display.readAndDispatch()) {
		}
		File target = dir.resolve("saved/copy.zip").toFile();
		target.getParentFile().mkdirs();
		// action.run blocks in the modal save dialog, so the keystrokes are queued 1.5 seconds
		// ahead. Ctrl+A replaces the suggested name, the path is typed in full, and Enter
		// confirms.
		display.timerExec(1500, () -> {
			type(SWT.CTRL, 'a');
			for (char c : target.getPath().toCharArray()) {
				type(0, c);
			}
			type(SWT.CR, '\0');
		});
		action.run();
		assertSame(slides, ((com.ibm.rtc.meetings.documents.Download) await("DownloadComplete", n -> true).getData()).getContent());
		// The saved file must match the uploaded zip byte for byte.
		assertArrayEquals(Files.readAllBytes(dir.resolve("plan.zip")), Files.readAllBytes(target.toPath()));
		room.dispose();
	}

	/** Presses the key (a key code, or a modifier held for the character) as the user would. */
	static void type(int key, char c) {
		// A NUL character means a bare key code: one down and one up. Otherwise the modifier wraps
		// the character, e.g. (CTRL, 'a') posts CTRL down, 'a' down, 'a' up, CTRL up.
		if (c == '\0') {
			post(SWT.KeyDown, key, c);
			post(SWT.KeyUp, key, c);
			return;
		}
		if (key != 0) {
			post(SWT.KeyDown, key, '\0');
		}
		post(SWT.KeyDown, 0, c);
		post(SWT.KeyUp, 0, c);
		if (key != 0) {
			post(SWT.KeyUp, key, '\0');
		}
	}

	static void post(int type, int keyCode, char c) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		e.character = c;
		// display.post injects the event into the OS input queue, as real typing would.
		display.post(e);
	}

	@Test
	@Order(2)
	void thumbnailsAreFetchedShownAndOneIsSelected() throws Exception {
		// Deleting the cached thumbnail files makes the fetch go to the server instead of finding
		// files already present.
		File folder = ThumbnailUtil.getThumbzipFile(slides).getParentFile();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		slides.fetchThumbnailsFromServer();
		assertSame(slides, await("THUMBNAIL_AVAILABLE", n -> true).getData());
		assertTrue(slides.areThumbnailsDownloaded());

		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		List<Page> picked = new CopyOnWriteArrayList<Page>();
		ThumbnailView view = new ThumbnailView(picked::add, shell, SWT.H_SCROLL);
		for (Object page : slides.getPageList()) {
			view.addPage((Page) page);
		}
		shell.setSize(400, view.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 40);
		shell.open();
		// Page 2 holds the second colour, green. Its 400x300 image shrinks to a 100x75 thumbnail,
		// and (50, 37) is near its centre.
		Image thumb = (Image) slides.getPage(2).getPageImage().getImageThumbnail();
		assertEquals(100, thumb.getBounds().width);
		assertEquals(75, thumb.getBounds().height);
		ImageData data = thumb.getImageData();
		assertEquals(new RGB(0, 255, 0), data.palette.getRGB(data.getPixel(50, 37)));

		Event click = new Event();
		// x=150 falls on the second thumbnail, which the callback reports as page 2.
		click.x = 150;
		click.y = 30;
		view.notifyListeners(SWT.MouseUp, click);
		assertEquals(List.of(slides.getPage(2)), picked);
		// setSelectedThumbnail counts from 0, so index 1 is the same page 2 the click hit.
		view.setSelectedThumbnail(1);
		assertTrue(view.getThumbnailAtPoint(150, 30).isSelected());
		shell.dispose();
	}

	@Test
	@Order(3)
	void keyframesAreRecordedWhileRecording() {
		Shell shell = new Shell(display);
		MeetingToolsCanvas canvas = new MeetingToolsCanvas(shell, SWT.NONE);
		canvas.setImage((Image) slides.getPage(1).getPageImage().getImageThumbnail());
		SlidesRecorder recorder = new SlidesRecorder(session, canvas);
		NotificationCenter center = session.getNotificationCenter();
		// While recording is off, an image notification produces no keyframe.
		center.notify(this, "RecordingStarted", false);
		center.notify(this, SlidesRecorder.RECORDER_IMAGE_NOTIFICATION, null);
		assertTrue(heard.stream().noneMatch(n -> n.getType().equals("RecordingKeyframeEvent")));

		// Starting the recording emits a keyframe whose image has the 100-pixel width of page 1's
		// thumbnail.
		center.notify(this, "RecordingStarted", true);
		FrameEvent frame = (FrameEvent) await("RecordingKeyframeEvent", n -> true).getData();
		assertEquals(100, frame.getImageData().width);
		// Resuming from pause (false) records another keyframe.
		center.notify(this, "RecordingPaused", false);
		await("RecordingKeyframeEvent", n -> true);
		recorder.dispose();
		// After dispose the recorder ignores image notifications.
		center.notify(this, SlidesRecorder.RECORDER_IMAGE_NOTIFICATION, null);
		assertTrue(heard.stream().noneMatch(n -> n.getType().equals("RecordingKeyframeEvent")));
		shell.dispose();
	}

	@Test
	@Order(4)
	void theLaserPointerWritesItsPositionToTheMeetingMap() throws Exception {
		Shell shell = new Shell(display);
		MeetingToolsCanvas canvas = new MeetingToolsCanvas(shell, SWT.NONE);
		// The 400x300 image is drawn in a 200x150 canvas, so each canvas pixel covers two image
		// pixels.
		Image image = new Image(display, 400, 300);
		canvas.setImage(image);
		canvas.setBounds(0, 0, 200, 150);
		shell.setSize(300, 250);
		shell.open();
		session.addController(MeetingToolsController.ID, new MeetingToolsController(session));
		// The check-box action is registered under this id so the laser pointer follows its
		// checked state.
		Action toggle = new Action("Laser pointer", IAction.AS_CHECK_BOX) {
		};
		toggle.setId("com.ibm.rtc.meetings.slides.actions.toggleLaserPointer");
		((ActionController) session.getController("ActionController")).addAction(toggle);
		new LaserPointer().init(session, canvas);
		// Presenting the slides hides the pointer. Draining events applies that before the toggle.
		slides.activateRequest();
		while (display.readAndDispatch()) {
			// the pointer is hidden for the newly presented content
		}

		toggle.setChecked(true);
		Event move = new Event();
		move.x = 50;
		move.y = 40;
		canvas.notifyListeners(SWT.MouseMove, move);
		// Canvas point (50, 40) is doubled to image point (100, 80). The position is written as
		// JSON under Alice's "alice.lp" key.
		JSONObject pointer = JSONObject.parse(awaitOp("meetings.map.tools", "alice.lp", "add").getValue());
		assertEquals("pointer", pointer.get("type"));
		// in the shown image's own pixels: it is drawn at half size
		assertEquals(100L, ((Number) pointer.get("x")).longValue());
		assertEquals(80L, ((Number) pointer.get("y")).longValue());
		assertEquals(List.of(255L, 255L, 255L), pointer.get("color"));

		toggle.setChecked(false);
		// Unchecking the toggle removes the pointer entry from the map.
		awaitOp("meetings.map.tools", "alice.lp", "remove");
		shell.dispose();
		image.dispose();
	}

	@Test
	@Order(5)
	void aPageSelectedElsewhereCanBeClickedAgainAndTheViewIsDisposed() {
		Shell shell = new Shell(display);
		List<Page> picked = new CopyOnWriteArrayList<Page>();
		ThumbnailView view = new ThumbnailView(picked::add, shell, SWT.H_SCROLL);
		for (Object page : slides.getPageList()) {
			view.addPage((Page) page);
		}
		Event click = new Event();
		click.x = 150;
		view.notifyListeners(SWT.MouseUp, click);
		view.setSelectedThumbnail(1);
		// Moving the selection to page 2 and back to page 1 means the second click hits a page
		// that is no longer selected, and it is still reported.
		view.setSelectedThumbnail(0);
		view.notifyListeners(SWT.MouseUp, click);
		assertEquals(List.of(slides.getPage(2), slides.getPage(2)), picked);
		view.dispose();
		assertTrue(view.isDisposed());
		shell.dispose();
	}

	@Test
	@Order(6)
	void thumbnailsAreClearedWhileEarlierPagesAreMissing() {
		Shell shell = new Shell(display);
		ThumbnailView view = new ThumbnailView(page -> {}, shell, SWT.H_SCROLL);
		// Page 3 is added while pages 1 and 2 are absent from the view; clearing must leave no
		// thumbnails.
		view.addPage(slides.getPage(3));
		view.clearThumbnails();
		assertEquals(0, view.getThumbnailCount());
		shell.dispose();
	}
}
