/*
 * Plays a widget's script, a list of SkinElement steps, on its own daemon thread. run walks the
 * steps by a one-based step number and looks up the step whose index plus one matches. By the
 * step's kind it changes properties, animates bounds, sleeps, jumps, runs commands, toggles
 * visibility, resets bounds or starts a shop action through AppState.engine. While running, the
 * player sits in AppState.runningPlayers, and during an animation it claims the target's
 * activeLayer so other players' animations on that target wait. canContinue is checked before each
 * step and each frame, and stop acts only through it.
 */
package core;

import java.awt.Color;
import java.awt.Rectangle;

public final class ScriptPlayer implements Runnable, PropertyKeys {
	public byte layer;
	public SkinElement[] steps;
	/**
	 * One-based number of the next step; a step with index k runs when this equals k + 1.
	 */
	private int stepIndex;
	/**
	 * Set by start before the thread begins and cleared in run's finally, so a second start during
	 * a run returns null.
	 */
	private boolean running;
	public Widget owner;

	public ScriptPlayer(byte t, Widget c) {
		this.layer = t;
		this.owner = c;
		running = false;
	}

	public final boolean isValid() {
		// Only layers 2 through 8 with at least one step count as playable.
		if (layer >= 2 && layer <= 8 && steps.length > 0) {
			return true;
		}
		return false;
	}

	public final Thread start() {
		// Returns null without starting when already running or when there are no steps; a player
		// is added to runningPlayers at most once.
		if (!running && steps.length > 0) {
			if (!AppState.runningPlayers.contains(this)) {
				AppState.runningPlayers.addElement(this);
			}
			running = true;
			Thread t = new Thread(this);
			t.setPriority(Thread.MAX_PRIORITY);
			t.setDaemon(true);
			t.start();
			return t;
		}
		return null;
	}

	public final void stop() {
		// Only clears the flag; canContinue still returns true while the owner's attrId1 row is
		// not negative, so in that case the run goes on.
		if (running) {
			running = false;
		}
	}

	public final void run() {
		try {
			stepIndex = 1;
			int n = steps.length;
			SkinElement e = null;
			while (stepIndex <= n && canContinue()) {
				e = null;
				// Linear search for the current step on each pass; when several steps share an
				// index, the first in the array wins.
				for (int i = 0; i < n; i++) {
					if (steps[i].index + 1 == stepIndex) {
						e = steps[i];
						break;
					}
				}
				if (e != null) {
					switch (e.kind) {
						case 0:
							applyStep(e);
							stepIndex++;
							break;
						case 1:
							animateStep(e);
							stepIndex++;
							break;
						case 2:
							// Sleeps e.delay milliseconds; an interruption is caught by the outer
							// catch and ends the run.
							Thread.sleep(e.delay);
							stepIndex++;
							break;
						case 3:
							// Jump step. With repeats 0 it always jumps; otherwise it jumps repeats
							// times, then resets loopCount and falls through, so it can run again
							// on a later pass. jumpMode 0 jumps to the absolute index jump, any
							// other mode jumps relative by jump, clamped at the first step.
							if (e.repeats == 0) {
								if (e.jumpMode == 0) {
									stepIndex = e.jump;
								}
								else {
									stepIndex = Math.max(1, stepIndex + e.jump);
								}
							}
							else {
								e.loopCount++;
								if (e.loopCount <= e.repeats) {
									if (e.jumpMode == 0) {
										stepIndex = e.jump;
									}
									else {
										stepIndex = Math.max(1, stepIndex + e.jump);
									}
								}
								else {
									e.loopCount = 0;
									stepIndex++;
								}
							}
							break;
						case 4:
							AppState.engine.handleCommand(e.command);
							stepIndex++;
							break;
						case 5:
							// Target kind 19 turns script state on for action 0 and off for any
							// other action; other targets are shown, hidden or toggled for actions
							// 0, 1 and 2, and left alone for other values.
							if (e.target.kind == 19) {
								AppState.engine.setScriptState(e.target, e.action == 0);
							}
							else {
								Widget t;
								if (e.target.isSentinel()) {
									t = owner;
								}
								else {
									t = AppState.engine.views.findFirstByKey(e.target);
								}
								if (t != null) {
									switch (e.action) {
										case 0: t.setVisible(true);  break;
										case 1: t.setVisible(false); break;
										case 2: t.setVisible(!t.visible); break;
									}
								}
							}
							stepIndex++;
							break;
						case 6:
							Widget t;
							if (e.target.isSentinel()) {
								t = owner;
							}
							else {
								t = AppState.engine.views.findFirstByKey(e.target);
							}
							if (t != null) {
								// Restores the widget's stored bounds field and repaints the area
								// it occupied before, so the vacated region is redrawn.
								Rectangle oldBounds = t.getBounds();
								t.setBounds(t.bounds);
								t.panel.updateCacheFlags();
								t.updateBounds();
								t.panel.getParent().repaint(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height);
							}
							stepIndex++;
							break;
						case 7:
							stepIndex++;
							break;
						case 8:
							// Values outside 0 to 3 do nothing but still advance the step.
							switch (e.shopAction) {
								case 0:
									AppState.engine.handleCommand(new SaveRecord("scripts/shop/add.php", "shop_control", (byte)4, this.owner));
									break;
								case 1:
									AppState.engine.showUrl("scripts/shop/basket.php", e.frame);
									break;
								case 2:
									AppState.engine.openHistory(AppState.engine.basketPage);
									break;
								case 3:
									AppState.engine.handleCommand(new SaveRecord("scripts/shop/order.php", "shop_control", (byte)4, this.owner));
									AppState.engine.openHistory(AppState.engine.orderPage);
									break;
							}
							stepIndex++;
							break;
					}
				}
			}
		} catch (Exception ex) {ex.printStackTrace(); }
		finally {
			// Cleared also when a step throws, so the player can start again.
			running = false;
			AppState.runningPlayers.removeElement(this);
		}
	}

	/**
	 * Applies one step's properties to its target, which is the owner when the target is the
	 * sentinel and otherwise the first widget found for the key; a missing target makes the step a
	 * no-op.
	 */
	private void applyStep(SkinElement step) {
		Widget t;
		if (step.target.isSentinel()) {
			t = owner;
		}
		else {
			t = AppState.engine.views.findFirstByKey(step.target);
		}
		if (t != null) {
			int val;
			Color c;
			int[] rgb;
			int n;
			byte b;
			boolean move = true;
			Property p;
			for (n = 0; n < step.properties.length; n++) {
				p = step.properties[n];
				// Keys of TYPE_STATE trigger panel actions instead of storing a value, and
				// TYPE_STATE keys other than the three below are ignored.
				if (AppState.attributes.get(p.key).equals(TYPE_STATE)) {
					if (p.key.equals(attrId90)) {
						t.panel.reload();
					}
					else if (p.key.equals(attrId93)) {
						t.panel.setZOrder(-1);
					}
					else if (p.key.equals(attrId92)) {
						t.panel.setZOrder(0);
					}
				}
				else if (p.type == 0 && (p.flags == 3 || p.flags == 4)) {
					// A set with flags 3 or 4 stores the raw value; attrId88 or attrId89 among
					// them skips the final updateBounds.
					if (p.key.equals(attrId88) || p.key.equals(attrId89)) {
						move = false;
					}
					t.putObject(p.key, p.value);
				}
				else {
					// From here every value must be an Integer, or the cast throws and run's catch
					// ends the script.
					val = ((Integer)p.value).intValue();
					if (AppState.attributes.get(p.key).equals(TYPE_COLOR)) {
						c = t.getColor(p.key);
						rgb = new int[] { c.getRed(), c.getGreen(), c.getBlue() };
						switch (p.flags) {
							// flags 5 picks red, 6 green, and any other value blue.
							case 5:  b = 0; break;
							case 6:  b = 1; break;
							default: b = 2;
						}
						switch (p.type) {
							case 0: rgb[b] = val; break;
							// Add and subtract clamp to 0..255; for example, red 200 plus 100
							// gives 255. A plain set is not clamped, and a value outside that
							// range makes the Color constructor throw.
							case 1: rgb[b] = Math.min(255, rgb[b] + val); break;
							case 2: rgb[b] = Math.max(0, rgb[b] - val); break;
						}
						c = new Color(rgb[0], rgb[1], rgb[2]);
						t.putColor(p.key, c);
					}
					else {
						val = t.getInt(p.key);
						switch (p.type) {
							case 0: val = ((Integer)p.value).intValue(); break;
							case 1: val += ((Integer)p.value).intValue(); break;
							case 2: val -= ((Integer)p.value).intValue(); break;
						}
						// Only attrId19 is clamped: 250 plus 10 stores 255, and -5 stores 0, while
						// other keys take any int.
						if (p.key.equals(attrId19)) {
							if (val < 0) {
								val = 0;
							}
							else if (val > 255) {
								val = 255;
							}
						}
						t.putObject(p.key, new Integer(val));
					}
				}
			}
			if (move) {
				t.updateBounds();
			}
			// refresh runs after all properties, whether or not bounds were updated.
			t.refresh();
		}
	}

	private void animateStep(SkinElement step) throws InterruptedException {
		Widget t;
		if (step.target.isSentinel()) {
			t = owner;
		}
		else {
			t = AppState.engine.views.findFirstByKey(step.target);
		}
		if (t != null) {
			// Polls every 100 ms until another player animating this target releases activeLayer.
			if (t.activeLayer != null && t.activeLayer.running) {
				while (t.activeLayer != null && t.activeLayer.running) {
					try { 
						Thread.sleep(100);
					} catch (Exception ex) {ex.printStackTrace();}
				}
			}
			t.activeLayer = this;
			int i = 0;

			// With relative set, each positions entry becomes the running sum of the target's
			// current bounds and offsets[0..i]. For example, bounds (10,10,50,50) with offsets[0]
			// = (5,0,0,0) gives (15,10,50,50).
			if (step.relative) {
				for (i = 0; i < step.positions.length; i++) {
					Rectangle b;
					int x = 0;
					int y = 0;
					int w = 0;
					int h = 0;

					for (int j = -1; j <= i; j++) {
						b = j < 0 ? t.getBounds() : step.offsets[j];
						x += b.x;
						y += b.y;
						w += b.width;
						h += b.height;
					}

					step.positions[i].setBounds(x, y, w, h);
				}
			}
			else {
				t.setBounds(step.bounds);
				t.panel.updateCacheFlags();
				t.updateBounds();
			}

			// Moves during the frames go through the watcher, which is shut down once all segments
			// end.
			WindowStateWatcher w = new WindowStateWatcher(t);
			w.start();

			for (i = 0; canContinue() && i < step.positions.length; i++) {
				// Each segment starts where the previous one ended, and the first starts at the
				// target's current bounds.
				Rectangle s = new Rectangle(i == 0 ? t.getBounds() : step.positions[i - 1]);
				Rectangle e = step.positions[i].getBounds();
				// frameCounts[i] is the number of frames in segment i. With 4 frames from x=0 to
				// x=100, the frames are at 25, 50, 75, then the exact end position at 100. Each
				// frame waits frameDelays[i] ms.
				if (step.frameCounts[i] != 1) {
					double ix = (e.x - s.x) / (double)step.frameCounts[i];
					double iy = (e.y - s.y) / (double)step.frameCounts[i];
					double iw = (e.width - s.width) / (double)step.frameCounts[i];
					double ih = (e.height - s.height) / (double)step.frameCounts[i];
					double o = 1;
					int x, y, h, v;
					// A frame count of 0 or less skips the intermediate frames and only sets the
					// end position.
					while (o < step.frameCounts[i]) {
						x = (int)Math.round(s.x + o * ix);
						y = (int)Math.round(s.y + o * iy);
						h = (int)Math.round(s.width + o * iw);
						v = (int)Math.round(s.height + o * ih);
						if (!canContinue()) {
							break;
						}
						w.updateBounds(x, y, h, v);
						try { Thread.sleep(step.frameDelays[i]); } catch (InterruptedException ie) {}
						o++;
					}
					// After a stop breaks the frame loop, the segment still jumps to its exact end
					// and waits once before the outer loop checks canContinue.
					w.updateBounds(e.x, e.y, e.width, e.height);
					try { Thread.sleep(step.frameDelays[i]); } catch (InterruptedException ie) {}
				}
				else {
					// The watcher is kept in step, or it would put its older bounds back.
					w.updateBounds(e.x, e.y, e.width, e.height);
					t.setBounds(e);
					t.panel.updateCacheFlags();
					t.updateBounds();
					t.panel.getParent().repaint(0, s.x - 1, s.y - 1, s.width + 2, s.height + 2);
					try { Thread.sleep(step.frameDelays[i]); } catch (InterruptedException ie) {}
				}
			}
			w.shutdown();
			// Releases the target so waiting players can animate it.
			t.activeLayer = null;
		}
	}

	private boolean canContinue() {
		// Runs while the row of the owner's attrId1 cell is not negative, or while no page is
		// loading and the player is running.
		if (owner.getCell(attrId1).row >= 0) {
			return true;
		}
		else if (!AppState.loading && running) {
			return true;
		}
		return false;
	}

}
