package com.daltario.datausage.rtt;

import com.daltario.datausage.error.G3WatchdogException;

import java.util.HashMap;
import java.util.Map;

/**
 * This singleton class provides tips management.
 * <p>
 * This class provides a few support to manage which tips should be displayed.
 * <ul>
 * <li>When a tip is displayable, but currently not shown, it is said
 * <em>showable</em></li>
 * <li>When a tip is ready to be shown, it is said <em>ready</em></li>
 * <li>a tip turns <em>ready</em> as soon as it becomes <em>showable</em> and if
 * it is the first tip to be <em>showable</em></li>
 * <li>if another tip was already displayed when a tip becomes <em>showable</em>
 * , this tip will be added as a new <em>showable</em> tip, and will become
 * <em>ready</em> when its turn comes</li>
 * <li>once a tip is <em>ready</em> while other tips are also <em>showable</em>,
 * and if the current <em>ready</em> tip has already been displayed for more
 * than tipsDurationMs duration, then the current <em>ready</em> tip is cancelled
 * and moved to the end of the <em>showable</em> tips list</li>
 * </ul>
 */
public class TipManager {

	public static final long DEFAULT_TIPS_DURATION_MS = 5000;

	private static final String TAG = "3gw.TipManager";

	private static TipManager singleton = null;
	/**
	 * Tips by id. shownTip heads a singly linked queue through nextShowable, and the head is the
	 * tip displayed now.
	 */
	private Map<String, Tip> tips;
	/** The tips that are currently shown as a list of showable tips. */
	private Tip shownTip;

	/** Max duration a tip may remain shown as long as there are other tips. */
	private long tipsDurationMs;

	/** Tip current expiration date, in ms. */
	private long currentTipExpirationTimeMs;

	/**
	 * Public Tip class.
	 */
	public static class Tip {
		/*
		 * Note: tips are organized in a list of showable tips (shownTip). This
		 * helps us focus on which tip to display next, saving us the need to
		 * check if each defined tip is getting displayable NOW.
		 */

		String text;
		/**
		 * True exactly while the tip is linked into the showable queue.
		 */
		boolean isShowable;

		// Tips that are linked together to form a list of displayable tips.
		Tip nextShowable;

		public Tip(String text) {
			this.text = text;
			this.isShowable = false;
			this.nextShowable = null;
		}
	}

	/**
	 * Creates (if not already created) and returns the singleton instance.
	 * 
	 * @param tipsDurationMs
	 *            the duration to display a tip.
	 */
	synchronized static public TipManager createOrGetInstance(
			long tipsDurationMs) {
		// The duration is used only when the singleton is first created. Later calls ignore it;
		// use setTipsDuration instead.
		if (singleton == null) {
			singleton = new TipManager(tipsDurationMs);
		}
		return singleton;
	}

	/**
	 * Creates (if not already created) and returns the singleton instance.
	 */
	static public TipManager createOrGetInstance() {
		return createOrGetInstance(DEFAULT_TIPS_DURATION_MS);
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * Please note that the instance should have been previously created with
	 * createOrGetInstance.
	 */
	synchronized static public TipManager getInstance() {
		if (singleton == null) {
			// Callers must have called createOrGetInstance first.
			throw new G3WatchdogException(TAG,
					"Can't get TipManager singleton: not created yet.");
		}
		return singleton;
	}

	private TipManager(long tipsDurationMs) {
		tips = new HashMap<String, Tip>();
		this.tipsDurationMs = tipsDurationMs;
		shownTip = null;
		currentTipExpirationTimeMs = 0;
	}

	public void setTipsDuration(long tipsDurationMs) {
		// Takes effect the next time a tip becomes head. The current expiration time is left
		// unchanged.
		this.tipsDurationMs = tipsDurationMs;
	}

	public void clearTips() {
		tips.clear();
		shownTip = null;
	}

	/**
	 * Add a new tip.
	 * 
	 * If a tip with the given id was already existing, then it is overwritten.
	 * 
	 * @param id
	 *            tip id.
	 * @param text
	 *            the tip.
	 * @param show
	 *            if true, the tip is immediately showable
	 */
	public void addTip(String id, String text, boolean show) {
		Tip tip = new Tip(text);
		// Unlinking the old tip first keeps the queue from holding a tip that has no map entry.
		// The new tip starts not showable, so setShowable appends it.
		if (tips.containsKey(id)) {
			// remove old tip with same id
			removeTip(id);
		}
		tips.put(id, tip);

		setShowable(tip, show);
	}

	/**
	 * Remove tip.
	 * 
	 * @param id
	 *            the id of the tip to remove.
	 */
	public void removeTip(String id) {
		Tip tip = hideTip(id);
		if (tip != null) {
			// hideTip returns null for an unknown id, so only ids present in the map are removed.
			tips.remove(id);
		}
	}

	/**
	 * @return current tip for a given tip.
	 * @param id
	 *            the tip id.
	 */
	public Tip getTip(String id) {
		return tips.get(id);
	}

	public Tip showTip(String id) {
		return setShowable(id, true);
	}

	public Tip hideTip(String id) {
		return setShowable(id, false);
	}

	public Tip showTip(Tip tip) {
		return setShowable(tip, true);
	}

	public Tip hideTip(Tip tip) {
		return setShowable(tip, false);
	}

	/**
	 * @return the tip to display now (if any).
	 */
	public Tip getTipToDisplay() {

		Tip tipToDisplay;

		if (shownTip == null) {
			tipToDisplay = null;
		} else if (System.currentTimeMillis() < currentTipExpirationTimeMs) {
			// current tip may still be displayed
			tipToDisplay = shownTip;
		} else {
			// current tip must be moved to the end of the list
			// because the first item has been displayed for long enough
			Tip curShownTip = shownTip;

			// Hiding the head promotes the next tip and restarts the timer, then showing appends
			// the old head at the tail. The order matters: showing a tip that is still showable
			// does nothing.
			if (curShownTip.nextShowable != null) {
				// there are other tips waiting to be displayed: rotate
				hideTip(curShownTip);
				showTip(curShownTip);
			} else {
				// no other tip waiting to be displayed: update display time
				setShownTip(curShownTip);
			}

			tipToDisplay = shownTip;
		}

		return tipToDisplay;
	}

	/**
	 * @param id
	 *            the id of the tip to update
	 * @return the tip that was changed.
	 */
	private Tip setShowable(String id, boolean value) {
		Tip tip = tips.get(id);
		return setShowable(tip, value);
	}

	/**
	 * If the tip was not shown, and <em>show</em> is true : starts showing the
	 * tip.
	 * 
	 * If the tip was showing, and <em>show</em> is true : does nothing,
	 * continues showing the tip.
	 * 
	 * If the tip was not showing, and <em>show</em> is false : nothing
	 * 
	 * If the tip was showing, and <em>show</em> is false : stops showing.
	 * 
	 * @param tip
	 *            the tip to update.
	 * @param value
	 *            if true, set the tip to showable; if false, stops showing.
	 * @return the tip that was changed.
	 */
	private Tip setShowable(Tip tip, boolean value) {

		if (tip == null) {
			// do nothing
		} else {
			if (value == true) {
				// it will be shown - insert at end of showable tips list
				if (tip.isShowable == false) {
					Tip prev, cur;
					// Walks to the tail, so each insertion costs the length of the queue.
					for (prev = null, cur = shownTip; cur != null; prev = cur, cur = cur.nextShowable) {
						// browse shownTip list to insert this new tip at the end.
					}
					// prev is null only when the queue was empty. The tip then becomes head and
					// starts its display period.
					if (prev != null) {
						prev.nextShowable = tip;
					} else {
						// there was nothing in shownTip list: this one becomes
						// ready
						setShownTip(tip);
					}
				}
			} else {
				// hide
				if (tip.isShowable == true) {
					// remove from showable tips list
					assert (shownTip != null);
					Tip prev, cur;
					// Terminates only because isShowable guarantees the tip is in the queue.
					for (prev = null, cur = shownTip; cur != tip; prev = cur, cur = cur.nextShowable) {
						// browse shownTip list to find the tip.
					}
					if (prev != null) {
						prev.nextShowable = tip.nextShowable;
					} else {
						// we hide the first item: shift to the next item in
						// list
						Tip nextShown;
						nextShown = tip.nextShowable;
						// If there is no next tip, shownTip becomes null and the old expiration
						// time stays.
						setShownTip(nextShown);
					}
					// unlink the hidden tip from the list
					tip.nextShowable = null;
				}
			}
			// The flag is set only after the list is updated, so the checks above saw the previous
			// state.
			tip.isShowable = value;
		}

		return tip;
	}

	/** Define which tip is now being shown. */
	private void setShownTip(Tip tip) {
		this.shownTip = tip;
		if (tip != null) {
			long now = System.currentTimeMillis();
			// For example, now 1000 with a duration of 5000 expires at 6000.
			currentTipExpirationTimeMs = now + tipsDurationMs;
		}
	}

}
