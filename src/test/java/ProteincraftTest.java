/*
 * Plays one proteincraft sketch from JUnit: the tests run in their @Order and share a single
 * sketch, each starting from the game state the earlier ones left. Input and most reads are passed
 * as Callables to Hook's queues, which the animation thread runs at its pre or draw step. at()
 * blocks the test thread until that frame has run the task and rethrows whatever the task threw.
 * Mouse and key input is made by setting the sketch's input fields and calling its handlers inside
 * those tasks. Controller input arrives as UDP datagrams sent to port 1511 on loopback.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ddf.minim.AudioSnippet;
import processing.core.PApplet;

// One running sketch, started as main() starts it, played from the title screen to the end of the protein through its own inputs.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProteincraftTest {
	/**
	 * The one sketch every test drives, so a test fails or misbehaves if an earlier one did not
	 * leave the stage it expects.
	 */
	static proteincraft game;
	static Hook hook = new Hook();

	// runs the tasks queued before a frame on the sketch's animation thread: pre() before draw(), draw() right after it
	public static class Hook {
		ConcurrentLinkedQueue<FutureTask<?>> pre = new ConcurrentLinkedQueue<>(), draw = new ConcurrentLinkedQueue<>();
		public void pre() {
			// The count is taken before polling, so a task queued while these run waits for the
			// next frame instead of running in this one.
			for(int n = pre.size(); n > 0; n--) pre.poll().run();
		}
		public void draw() {
			for(int n = draw.size(); n > 0; n--) draw.poll().run();
		}
	}

	@BeforeAll
	static void start() {
		game = new proteincraft();
		// Registered before runSketch, so the queues are drained from the very first frame.
		game.registerMethod("pre", hook);
		game.registerMethod("draw", hook);
		PApplet.runSketch(new String[] {"--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "proteincraft"}, game);
	}

	static <T> T at(ConcurrentLinkedQueue<FutureTask<?>> queue, Callable<T> task) throws Throwable {
		FutureTask<T> future = new FutureTask<>(task);
		queue.add(future);
		try {
			// A sketch that stops drawing fails the test here with a TimeoutException after 120
			// seconds.
			return future.get(120, TimeUnit.SECONDS);
		} catch(ExecutionException e) {
			// A failed assertion inside the task surfaces as the test's own failure rather than a
			// wrapped ExecutionException.
			throw e.getCause();
		}
	}

	static void act(Runnable input) throws Throwable {
		at(hook.pre, () -> { input.run(); return null; });
	}

	static void until(Callable<Boolean> condition, int seconds) throws Throwable {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Each check waits for one frame, so the condition is tested once per frame; the deadline
		// is looked at only after a false result, so a condition that holds in time always passes.
		while(!at(hook.pre, condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static void mouse(float x, float y, boolean pressed) throws Throwable {
		act(() -> {
			game.mouseX = (int) x;
			game.mouseY = (int) y;
			// mouseReleased runs only on a press-to-release change, with the new position already
			// set and mousePressed still true.
			if(game.mousePressed && !pressed) {
				game.mouseReleased();
			}
			game.mousePressed = pressed;
		});
	}

	static void key(int code) throws Throwable {
		act(() -> {
			// With key set to CODED, keyCode carries the arrow code; only keyReleased is called,
			// never keyPressed.
			game.key = PApplet.CODED;
			game.keyCode = code;
			game.keyReleased();
		});
	}

	static int[] types(proteincraft.tRNA t) {
		return new int[] {t.cod[0].type, t.cod[1].type, t.cod[2].type};
	}

	// moves trnas[i] where no lower tRNA is within reach of it, on the animation thread
	static int[] clear(int i) {
		int x = 40, y = 300;
		for(int j = 0; j < i; j++) {
			// On a hit, x moves one step right and the scan restarts from trnas[0]: if trnas[0]
			// sits at (40, 300), x becomes 121 and every lower tRNA is checked again. The 81-pixel
			// step is more than the 80-pixel span of the test window.
			if(Math.abs(game.trnas[j].pox - x) < 40 && Math.abs(game.trnas[j].poy - y) < 40) {
				x += 81;
				j = -1;
			}
		}
		game.trnas[i].pox = x;
		game.trnas[i].poy = y;
		return new int[] {x, y};
	}

	// presses the mouse on trnas[i], moved clear of the others
	static void take(int i) throws Throwable {
		act(() -> {
			int[] at = clear(i);
			game.mouseX = at[0];
			game.mouseY = at[1];
			game.mousePressed = true;
		});
	}

	// takes trnas[i] up with the mouse and lets it go over the mRNA slot at the playhead
	static void carry(int i) throws Throwable {
		take(i);
		// pid must name the tRNA just pressed, or the drag would move another one.
		act(() -> assertEquals(i, game.pid));
		// The drop point is the middle of slot playhead: with destx 100, playhead 2 and tlength 60
		// it is x = 100 + 2.5 × 60 = 250, 50 pixels above the mRNA.
		mouse(game.mrna.destx + (game.mrna.playhead + 0.5f) * game.mrna.tlength, game.mrna.my - 50, true);
		mouse(game.mouseX, game.mouseY, false);
	}

	// takes the crank handle and drags it up and round past its stop
	static void crank() throws Throwable {
		float[] handle = at(hook.pre, () -> new float[] {game.ribo.crankx, game.ribo.cranky});
		// Each mouse call takes one frame, so follow and crankon are checked after the sketch has
		// handled the step before.
		mouse(handle[0], handle[1], true);
		act(() -> assertTrue(game.ribo.follow));
		mouse(game.ribo.pox, game.ribo.poy - 200, true);
		act(() -> assertTrue(game.ribo.crankon));
		mouse(game.ribo.pox - 200, game.ribo.poy - 150, true);
		mouse(game.mouseX, game.mouseY, false);
	}

	static void send(byte[] datagram) throws Exception {
		try(DatagramSocket socket = new DatagramSocket()) {
			// One datagram per fresh socket, so no state is kept between sends.
			socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 1511));
		}
	}

	// a motion-capture datagram: 12 header bytes, no markers, then rigid bodies {id, x, height, depth}, each with one marker
	static byte[] datagram(float[]... bodies) {
		// 12 header bytes, a zero marker count at 12, the body count at 16, then 60 bytes per
		// body; the buffer starts zeroed, so the skipped bytes stay 0.
		ByteBuffer b = ByteBuffer.allocate(20 + 60 * bodies.length).order(ByteOrder.LITTLE_ENDIAN);
		b.position(16);
		b.putInt(bodies.length);
		for(float[] body : bodies) {
			// 36 bytes are written per body: id, three coordinates, the four floats 0, 0, 0, 1 and
			// a marker count of 1; the 24 skipped bytes fill it to 60.
			b.putInt((int) body[0]).putFloat(body[1]).putFloat(body[2]).putFloat(body[3]).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putInt(1);
			b.position(b.position() + 24);
		}
		return b.array();
	}

	@Test
	@Order(1)
	void setupLoadsFontAndSoundsAndDrawShowsTheTitleScreen() throws Throwable {
		until(() -> game.frameCount > 5, 120);
		int white = at(hook.draw, () -> {
			int n = 0;
			// Counts pure white pixels on a 520-pixel row 20 pixels above the screen centre, read
			// after draw so the frame is complete.
			for(int x = game.testx / 2 - 260; x < game.testx / 2 + 260; x++) {
				if(game.get(x, game.testy / 2 - 20) == 0xffffffff) {
					n++;
				}
			}
			return n;
		});
		assertTrue(white > 20, "the title is drawn: the starfield is never pure white");
		act(() -> {
			assertEquals(0, game.gamestage);
			assertEquals(80, game.font.getSize());
			assertTrue(game.sfx.bgwav.isLooping());
			for(int i = 0; i < 4; i++) {
				assertNotNull(game.sfx.sfxs[i]);
			}
		});
	}

	@Test
	@Order(2)
	void controllerDatagramsMoveTheControllers() throws Throwable {
		float[] centre = {game.testx / 2f, game.testy / 2f, 0.1f / 1.38f};
		// Body id 2 drives controllers[1], and these coordinates map to the screen centre at depth
		// 0.1 / 1.38.
		send(datagram(new float[] {2, 1.84f, 0.1f, -1.28f}));
		until(() -> game.controllers[1].position[0] != 0, 10);
		act(() -> assertArrayEquals(centre, game.controllers[1].position, 0.01f));
		byte[] remote = datagram(new float[] {2, 0.5f, 0.2f, -2f});
		// Same body as a normal datagram but with its first 8 bytes replaced, and a copy cut to 40
		// bytes, which ends partway through the body; neither may move controllers[1].
		System.arraycopy("JavaREM ".getBytes(), 0, remote, 0, 8);
		send(Arrays.copyOf(datagram(new float[] {2, 0.5f, 0.2f, -2f}), 40));
		send(remote);
		// Body 9 and body 3 in one datagram: controllers[2] must reach the centre from body 3
		// while controllers[1] keeps its earlier position.
		send(datagram(new float[] {9, 0.5f, 0.2f, -2f}, new float[] {3, 1.84f, 0.1f, -1.28f}));
		until(() -> game.controllers[2].position[0] != 0, 10);
		act(() -> {
			assertArrayEquals(centre, game.controllers[1].position, 0.01f);
			assertArrayEquals(centre, game.controllers[2].position, 0.01f);
		});
	}

	@Test
	@Order(3)
	void aMousePressLeadsThroughTheIntroAndTheMRNAArrivalToPlay() throws Throwable {
		mouse(game.testx / 2, game.testy / 2, true);
		until(() -> game.gamestage == 1, 10);
		mouse(game.testx / 2, game.testy / 2, false);
		until(() -> game.gamestage == 2, 60);
		until(() -> game.gamestage == 3, 60);
	}

	@Test
	@Order(4)
	void aTRNALetGoOverItsCodonIsPlacedAndAnotherChangesNothing() throws Throwable {
		int other = 1;
		// Starts at 1 and takes the first tRNA whose codon types differ from the first mRNA codon,
		// as a wrong piece; trnas[0] is then used as the matching one.
		while(Arrays.equals(types(game.trnas[other]), Arrays.copyOf(game.mrna.data[0], 3))) {
			other++;
		}
		carry(other);
		act(() -> {
			assertEquals(0, game.mrna.playhead);
			assertNull(game.mrna.heads[0]);
			assertEquals(0, game.rm.stat[0]);
			assertFalse(game.animeSound);
		});
		carry(0);
		act(() -> {
			int[] codons = types(game.trnas[0]);
			assertEquals(1, game.mrna.playhead);
			assertArrayEquals(codons, game.mrna.heads[0].trait);
			assertEquals(1, game.rm.stat[0]);
			assertTrue(game.animeSound);
			// The sound played first is the one for the first codon type.
			assertEquals(game.sfx.sfxs[codons[0]], game.sfx.player);
		});
	}

	@Test
	@Order(5)
	void theRoadmapShowsThePlacedCodonWhite() throws Throwable {
		int[] dots = at(hook.draw, () -> new int[] {
			game.get((int) game.rm.sx, (int) game.rm.sy),
			game.get((int) (game.rm.sx + game.rm.box_w), (int) game.rm.sy)});
		// The first roadmap box shows the codon placed just before; one box width to the right,
		// the next one is still black.
		assertEquals(0xffffffff, dots[0]);
		assertEquals(0xff000000, dots[1]);
	}

	@Test
	@Order(6)
	void rightPlacesTheNextCodonAndUpSwitchesToLetters() throws Throwable {
		int p = at(hook.pre, () -> game.mrna.playhead);
		// Read on the test thread; the RIGHT key must shift it left by one codon width.
		float destx = game.mrna.destx;
		key(PApplet.RIGHT);
		act(() -> {
			assertEquals(p + 1, game.mrna.playhead);
			assertArrayEquals(types(game.trnas[p]), game.mrna.heads[p].trait);
			assertEquals(1, game.rm.stat[p]);
			assertEquals(destx - game.mrna.tlength, game.mrna.destx);
			// Placing at slot p marks slot p - 1 done: with p = 1, done[0] becomes true.
			assertTrue(game.mrna.done[p - 1]);
		});
		key(PApplet.UP);
		act(() -> assertEquals(1, game.mode));
		key(PApplet.UP);
		act(() -> assertEquals(0, game.mode));
	}

	@Test
	@Order(7)
	void aPlacementPlaysItsThreeCodonSoundsOneAfterAnother() throws Throwable {
		// Waits for the previous placement's sounds, so the cqspointer seen below belongs only to
		// this one.
		until(() -> !game.animeSound, 30);
		key(PApplet.RIGHT);
		AudioSnippet[] played = new AudioSnippet[3];
		until(() -> {
			// A slot is recorded only once its player has started, and the last value seen for
			// each pointer is kept.
			if(game.animeSound && game.sfx.player.position() > 0) {
				played[game.sfx.cqspointer] = game.sfx.player;
			}
			return !game.animeSound;
		}, 30);
		AudioSnippet[] sfxs = game.sfx.sfxs;
		int[] cqs = game.sfx.cqs;
		assertArrayEquals(new AudioSnippet[] {sfxs[cqs[0]], sfxs[cqs[1]], sfxs[cqs[2]]}, played);
	}

	@Test
	@Order(8)
	void draggingTheCrankPastItsStopMovesTheMRNAOn() throws Throwable {
		carry(at(hook.pre, () -> game.mrna.playhead));
		float destx = at(hook.pre, () -> game.mrna.destx);
		crank();
		act(() -> {
			// After carry the playhead is one ahead, so the codon two behind it is the one placed
			// before: a playhead of 3 before carry becomes 4 and used is 2.
			int used = game.mrna.playhead - 2;
			assertFalse(game.ribo.crankon);
			assertEquals(destx - game.mrna.tlength, game.mrna.destx);
			assertTrue(game.mrna.done[used]);
			assertEquals(4, game.mrna.gunit.stage);
			assertArrayEquals(Arrays.copyOf(game.mrna.data[used], 3), types(game.mrna.gunit));
		});
	}

	@Test
	@Order(9)
	void aTRNADroppedByAControllerCanBeTakenUpByTheMouse() throws Throwable {
		// The last tRNA is moved clear of the others before controllers[1] is put on it.
		int i = game.nos - 1;
		act(() -> {
			int[] at = clear(i);
			game.controllers[1].position = new float[] {at[0], at[1], 0.5f};
		});
		act(() -> {
			assertEquals(2, game.trnas[i].stage);
			// A depth of 0.5 holds the tRNA (stage 2); lowering it to 0.1 lets it go (stage 0).
			game.controllers[1].position[2] = 0.1f;
		});
		act(() -> assertEquals(0, game.trnas[i].stage));
		take(i);
		// One frame passes with no input before stage is checked.
		act(() -> {});
		act(() -> assertEquals(1, game.trnas[i].stage));
		mouse(game.mouseX, game.mouseY, false);
	}

	@Test
	@Order(10)
	void theLastCodonPlacedAndCrankedFinishesTheProtein() throws Throwable {
		// RIGHT fills every slot up to nos - 2, so the mouse and crank place and turn the last
		// one.
		while(at(hook.pre, () -> game.mrna.playhead) < game.nos - 2) {
			key(PApplet.RIGHT);
		}
		carry(game.nos - 2);
		crank();
		until(() -> game.mrna.tdone, 120);
		act(() -> {
			assertEquals(3, game.ribo.ribstat);
			assertFalse(game.sw.running);
		});
		until(() -> game.rim, 60);
	}

	@Test
	@Order(11)
	void aLongStrandUsesEverySenseCodonButAUGAndNoStop() {
		// mRNA is an inner class, so it is built on the running sketch with game.new.
		proteincraft.mRNA strand = game.new mRNA(1200, 0);
		Set<List<Integer>> codons = new HashSet<>();
		// The first and last positions are skipped; every middle triple must avoid {0, 1, 2} and
		// each stopRNA triple, and the strand must still use 60 distinct triples.
		for(int pos = 1; pos < strand.num - 1; pos++) {
			codons.add(List.of(strand.data[pos][0], strand.data[pos][1], strand.data[pos][2]));
		}
		assertEquals(60, codons.size());
		assertFalse(codons.contains(List.of(0, 1, 2)));
		for(int[] stop : strand.stopRNA) {
			assertFalse(codons.contains(List.of(stop[0], stop[1], stop[2])));
		}
	}
}
