/*
 * Checks the Sprite model loading, animation stepping and hit boxes, the Collider screen test and
 * the Viewport scroll. These tests use only the loaded model files and need no running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sprite models, animation and hit tests, Collider's on-screen test and the camera scroll. */
public class SpriteRulesTest {

    @Test
    public void shippedModelLoadsAndAMissingOneFallsBackTo16x16() {
        Sprite s = new Sprite();
        s.loadLayout("/MyPlane0.l330");
        assertEquals(24, s.width);
        // Box 1 is 8 wide and centred on x 100, so its left edge is 100 - 4 = 96.
        assertEquals(96, s.boxLeft(100, 1));
        assertEquals(8, s.boxWidth(1));
        assertEquals(24, s.boxHeight(0));
        // The missing file gives a single 16x16 frame whose every box is the whole body. That puts
        // the top of box 1 at 100 - 8 = 92.
        s.loadLayout("/NoSuchModel.l330");
        assertEquals(16, s.width);
        assertEquals(16, s.height);
        assertEquals(92, s.boxTop(100, 1));
        assertEquals(16, s.boxWidth(1));
        assertEquals(1, s.frameCount());
    }

    @Test
    public void animationLoopsThroughItsLastFrameAndWrapsOutOfRangeIndices() {
        Sprite s = new Sprite();
        s.loadLayout("/ActorHead0.l330"); // 4 actions; action 1: cells 2,0,2,0,2,0, each shown 2 ticks
        s.setAnimation(1);
        assertEquals(2, s.getFrame());
        // With six cells at 2 ticks each, 10 updates reach cell index 5 (animEnd), which shows
        // cell 0.
        for (int i = 0; i < 10; i++) {
            s.update();
        }
        assertEquals("the last frame is reached", s.animEnd, s.animFrame);
        assertEquals(0, s.getFrame());
        s.update();
        s.update();
        assertEquals("and the action loops", 0, s.animFrame);
        // With 4 actions, -1 is expected to wrap to 3 and 9 to 9 mod 4 = 1.
        s.setAnimation(-1);
        assertEquals(3, s.animStep);
        s.setFrame(7);
        assertEquals(0, s.animFrame);
        // An animFrame far past the end still yields a valid cell, and the next update resets it
        // to 0.
        s.animFrame = 40;
        assertEquals(1, s.getFrame());
        assertEquals(0, s.getTransform());
        s.update();
        assertEquals(0, s.animFrame);
        s.setAnimation(9);
        assertEquals(1, s.animStep);
    }

    @Test
    public void hitBoxesOverlapButTouchingEdgesDoNot() {
        Sprite plane = new Sprite();
        plane.loadLayout("/MyPlane0.l330"); // body 24x24, hit box 8x8, both centred
        Sprite shot = new Sprite();
        shot.loadLayout("/EnemyShot0.l330"); // 6x6 centred
        // The hit box spans 96 to 104 and the shot spans 104 to 110, so they only touch. At 106
        // the shot spans 103 to 109 and overlaps.
        assertFalse("touches the hit box", shot.collides(plane, 100, 100, 1, 107, 100, 1, 1));
        assertTrue(shot.collides(plane, 100, 100, 1, 106, 100, 1, 1));
        assertTrue("inside the body box", shot.collides(plane, 100, 100, 0, 107, 100, 1, 1));
        // The expectation matches the hit box's right edge at 104: starting at 104 only touches
        // it, starting at 103 overlaps.
        assertFalse(plane.intersects(100, 100, 104, 0, 10, 320));
        assertTrue(plane.intersects(100, 100, 103, 0, 10, 320));
    }

    @Test
    public void colliderKeepsBoxesOnScreenOrWithinTheMargin() {
        Collider c = new Collider();
        c.camera = new Viewport(0, 0, 240, 320, (byte) 1);
        assertTrue(c.overlaps(100, 100, 24, 24, 0));
        // A box at x -30 ends at -6, off the 240-wide screen. A margin of 24 moves the left bound
        // to -24, which brings it back.
        assertFalse(c.overlaps(-30, 100, 24, 24, 0));
        assertTrue(c.overlaps(-30, 100, 24, 24, 24));
        assertFalse(c.overlaps(240, 100, 24, 24, 0));
        // 320 + 24 = 344 is the exclusive bottom bound with that margin, so y 344 fails and 343
        // passes.
        assertFalse(c.overlaps(100, 344, 24, 24, 24));
        assertTrue(c.overlaps(100, 343, 24, 24, 24));
    }

    @Test
    public void cameraScrollStopsAtTheMapTop() {
        Viewport v = new Viewport(0, 2, 240, 320, (byte) 1);
        // Each tick moves viewY up by one, from 2 to 1 to 0, and later ticks leave it at 0.
        v.tick();
        assertEquals(1, v.viewY);
        v.tick();
        v.tick();
        assertEquals(0, v.viewY);
    }
}
