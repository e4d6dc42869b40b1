package unnamed;

/**
 * Holds one animation's playback state (ID, frame index, timer, flags) and reads frame data and
 * timing from AnimationUtil by animation ID.
 */
public final class AnimationState
{

	/**
	 * Creates a new instance of AnimationState
	 */
	public AnimationState()
	{
		// -1 means no animation. drawFrame draws nothing for it, and getFrameCount reports 0
		// frames.
		animID = -1;
		frame = 0;
		time = 0;
		flags = 0;
	}

	/**
	 *
	 * Advances the animation frame automatically
	 *
	 * @param timeElapsed number of milliseconds to advance the animation
	 * @return {@code true} if the animation advanced to a different frame,
	 *         {@code false} otherwise
	 */
	public final boolean advance(int timeElapsed)
	{
		// If this animation is not playing, do nothing
		if ((flags & FLAG_ANIMATE) == 0)
			return false;

		// Only one frame is passed per call, even when the elapsed time covers several frame
		// durations; the rest stays in the timer.
		time += timeElapsed;

		// Advance frame index according to internal timer
		if (time > AnimationUtil.getFrameDuration(animID, frame))
		{
			// Both branches subtract the duration before changing the frame, so the overshoot
			// always belongs to the frame just left.
			if ((flags & FLAG_REVERSE) != 0)
			{
				// Subtracting the duration of the frame being left keeps the overshoot, so with a
				// frame time of 100 and a timer of 130, the next frame starts at 30.
				time -= AnimationUtil.getFrameDuration(animID, frame);

				// The timer exceeded this duration just above, so it only goes negative if the two
				// lookups return different durations.
				if (time < 0)
				{
					time = 0;
				}

				// In reverse, reaching frame 0 counts as the end; looping jumps to the last frame,
				// otherwise it holds frame 0 and stops.
				if (--frame <= 0)
				{
					// A looping reverse animation never stays on frame 0; it jumps straight from
					// frame 1 to the last frame.
					if ((flags & FLAG_LOOP) != 0)
					{
						// Loop from the last frame
						frame = AnimationUtil.getFrameCount(animID) - 1;
					}

					else
					{
						frame = 0;

						// Stop animating
						flags &= ~FLAG_ANIMATE;
					}
				}
			}

			else
			{
				time -= AnimationUtil.getFrameDuration(animID, frame);

				if (time < 0)
				{
					time = 0;
				}

				// Going past the last frame either wraps to 0 when looping, or holds the last
				// frame and clears the animate flag.
				if (++frame >= AnimationUtil.getFrameCount(animID))
				{
					// Without the loop flag, the last frame stays shown after the animate flag is
					// cleared.
					if ((flags & FLAG_LOOP) != 0)
					{
						// Loop from beginning
						frame = 0;
					}

					else
					{
						frame = AnimationUtil.getFrameCount(animID) - 1;

						// Stop animating
						flags &= ~FLAG_ANIMATE;
					}
				}
			}

			// This is also true on the call that stops the animation, since the frame still
			// changed.
			return true;
		}

		// Below the frame duration, the elapsed time only accumulates, so several short calls add
		// up to one frame change.
		return false;
	}

	/**
	 * Changes the currently playing animation
	 *
	 * @param animID        a non-negative animation ID, or {@code -1} to disable
	 *                      this sprite
	 * @param playFlags     the playing flags defining this animation's behaviour;
	 *                      with {@link #FLAG_RESET} set, the animation is reset
	 *                      back to the initial frame even if it is the same as
	 *                      the current one
	 */
	public final void setAnimation(int animID, int playFlags)
	{
		// FLAG_RESET forces a restart even when the same ID is set again.
		boolean resetAnim = ((playFlags & FLAG_RESET) != 0);

		// Setting the same ID without FLAG_RESET keeps both the frame and the timer, so playback
		// carries on where it was.
		if (resetAnim || this.animID != animID)
		{
			this.animID = animID;

			// This reads the flags left by the previous animation, because the flags are replaced
			// only at the end of this method.
			if ((flags & FLAG_REVERSE) != 0)
				frame = AnimationUtil.getFrameCount(animID) - 1;
			else
				frame = 0;

			// A new or reset animation always starts its first frame with an empty timer.
			time = 0;
		}
		else
		{
			// Even if the animation isn't reset, the frame index must be still in range
			if (frame >= AnimationUtil.getFrameCount(animID))
				frame = 0;
			else if (frame < 0)
				frame = AnimationUtil.getFrameCount(animID) - 1;
		}

		// Always play back animations
		flags = 1 | FLAG_ANIMATE | (playFlags & FLAG_LOOP);
	}

	/**
	 *
	 * Draws this sprite's current frame at the specified position
	 *
	 * @param x the frame's reference pixel X coordinate
	 * @param y the frame's reference pixel Y coordinate
	 */
	public final void drawFrame(int x, int y)
	{
		// A negative ID draws nothing.
		if (animID >= 0)
			AnimationUtil.drawTile(animID, frame, x, y);
	}

	/**
	 * Gets the total number of frames in this sprite's animation
	 *
	 * @return the total number of frames in this sprite's animation, or {@code 0}
	 *         if no animation is set
	 */
	private int getFrameCount()
	{
		// An ID of -1 yields 0 so that setFrame needs no animation to be set.
		return (animID == -1) ? 0 : AnimationUtil.getFrameCount(animID);
	}

	/**
	 * Checks for collision against this sprite's current frame
	 *
	 * @param localRefPixel the coordinates to test
	 * @param alpha         the collision threshold passed to the frame test
	 * @return {@code true} if the current frame collides,
	 *         {@code false} otherwise
	 */
	public final boolean collidesWith(int[] localRefPixel, int alpha)
	{
		// The current ID is passed as it is, including -1 when no animation is set.
		return AnimationUtil.getMarker(localRefPixel, animID, frame, alpha);
	}

	/**
	 * This becomes false after stop(), or once a non-looping animation reaches its end in
	 * advance().
	 */
	public final boolean isAnimating()
	{
		return (flags & FLAG_ANIMATE) != 0;
	}

	/**
	 * The frame and the timer are kept, so setAnimation with the same ID and no reset resumes from
	 * here.
	 */
	public final void stop()
	{
		flags &= ~FLAG_ANIMATE;
	}

	public final void setFrame(int index)
	{
		// With no animation set, getFrameCount is 0, so the index is stored unchanged.
		if (index < 0)
		{
			// A negative index counts from the end, so -1 with 5 frames gives 4.
			index += getFrameCount();
		} else if (index > getFrameCount())
		{
			// This subtracts only once, so 7 with 5 frames gives 2.
			index -= getFrameCount();
		}
		// The timer is not touched, so the new frame inherits the time already gathered.
		frame = index;
	}

	public final String toString()
	{
		return "animID: " +
			   animID +
			   ", frame=" +
			   frame +
			   ", time=" +
			   time +
			   ", animating=" +
			   ((flags & FLAG_ANIMATE) != 0) +
			   ", loop=" +
			   ((flags & FLAG_LOOP) != 0) +
			   ", reverse=" +
			   ((flags & FLAG_REVERSE) != 0);
	}

	/**
	 * Whether the animation is set to loop after it reaches to the end
	 */
	private static final int FLAG_LOOP = 1 << 2;
	/**
	 * Whether the animation is playing in reverse mode, ie, from the last frame to
	 * the first
	 */
	private static final int FLAG_REVERSE = 1 << 3;
	/**
	 * Whether this animation's index and timer should be reset even if the new
	 * animation is the same
	 */
	private static final int FLAG_RESET = 1 << 4;
	/**
	 * Current animation ID
	 */
	public int animID = -1;
	/**
	 * The currently shown frame
	 */
	public int frame = 0;
	/**
	 * An internal timer for the frame changes, used for updating the animation
	 */
	private int time = 0;
	/**
	 * Animation flags bitmap controlling how the animation is handled
	 */
	private int flags = 0;
	/**
	 * Whether this animation is playing, ie, whether its index should advance
	 * automatically
	 */
	private static final int FLAG_ANIMATE = 1 << 1;
}
