/**
 * One dialogue box: with an owner it is a speech bubble over an actor, without one it is the
 * prompt and toggle panel that may spawn a child node.
 */
final class DialogueNode {

	private Actor owner;
	private TextRenderer textRenderer;
	private DialogueNode child;

	// Timing control:
	// holdFrames: number of fps frames to hold each chunk of text before
	// advancing.
	// When 0, the dialogue advances when the player presses the
	// appropriate key.
	// frameCounter: counting when to advance text from one "tick" to the next
	// tick.
	private int holdFrames;
	private int frameCounter;

	// Text drawing control:
	private int charOffset; // offset into the wrapped text, advanced two at
							// a time.
	private boolean revealing;
	private int slideY;
	private int lastIndex;
	private int furthestIndex;
	private int currentIndex;
	private boolean fromStringTable;

	private short[] lineWidths;
	private boolean initialized;
	private boolean focused;

	public boolean needsRedraw;

	// Stuff for handling dialogue branching
	private boolean branching;
	private int branchTarget;

	private static Animator highlightSprite;
	private static Animator arrowSprite;
	private static Animator markerSprite;

	// Variables to controll and position the text box - should match the
	// related drawing constants
	private static final int TEXT_BOX_MARGIN_L = 8; // space between the text
													// and the box left edge
	private static final int TEXT_BOX_MARGIN_R = 8; // space between the text
													// and the box right edge
	private static final int TEXT_BOX_MAX_WIDTH = 160; // max width of the box.
														// (if text is smaller
														// than this... adjusts
														// the box to the size
														// of the text)
	private static int boxWidth = TEXT_BOX_MAX_WIDTH;
	private static int screenOffset = 37;

 
	DialogueNode() {
		this.owner = null;
		this.textRenderer = null;
		this.child = null;

		this.holdFrames = 0;
		this.frameCounter = 0;
		this.charOffset = 0;

		this.revealing = false;
		this.slideY = 0;

		this.fromStringTable = false;

		this.lineWidths = null;
		this.initialized = false;
		this.focused = true;
		this.needsRedraw = true;

		this.branching = false;
	}

	void start(Actor pOwner, TextRenderer pTextRenderer, 
		boolean useStringTable, int pFirstIdx, int pLastIdx, 
		int pChunkDelay) {
			// Clears the previous owner, renderer and wrap data, so a node can be restarted in
			// place.
			reset();
			child = null;
			owner = pOwner;

			// Negative delays are treated as 0, which means the text advances on key press.
			if (pChunkDelay <= 0) {
				holdFrames = 0;
			} else {
				holdFrames = pChunkDelay;
			}

			textRenderer = pTextRenderer;
			fromStringTable = useStringTable;
			furthestIndex = currentIndex = pFirstIdx;
			lastIndex = pLastIdx;

			frameCounter = charOffset = 0;
			revealing = true;
			slideY = -115;
			focused = true;
			needsRedraw = true;

			if (owner != null) {
				final String currentText = currentText();
				textRenderer.measure(currentText);

				// compute the box width:
				// adds enough space to each side of the words widths
				// (plus the left right margin) - if the box ends up too long,
				// adjusts to the MAX, and re-wrap the text to fit into the
				// smaller box
				boxWidth = TEXT_BOX_MARGIN_R + TEXT_BOX_MARGIN_L
						+ TextRenderer.getMeasuredWidth();
				if (boxWidth > TEXT_BOX_MAX_WIDTH) {
					boxWidth = TEXT_BOX_MAX_WIDTH;
				}
				lineWidths = textRenderer.wrap(currentText, boxWidth
						- TEXT_BOX_MARGIN_L - TEXT_BOX_MARGIN_R, 0x00000000);

				// Bubbles never wait for a key; without a delay they advance every 30 frames.
				if (holdFrames == 0) {
					holdFrames = 30;
				}
				slideY = 0;
			} else {
				// Panel sprites are static, so starting any panel node replaces the ones every
				// other node draws with.
				branching = false;

				highlightSprite = new Animator(Game.sprites[9], 0x00000000,
						0x00000000);
				highlightSprite.setAnimation(7, -1);

				arrowSprite = new Animator(Game.sprites[7], 0x00000000, 0x00000000);
				arrowSprite.setAnimation(4, -1);

				markerSprite = new Animator(Game.sprites[7], 0x00000000, 0x00000000);
				markerSprite.setAnimation(0, -1);

				lineWidths = textRenderer.wrap(currentText(), 227, 0x00000000);

				focused = true;

				if (holdFrames == 0 && Game.dialogueHandler != null) {
					Game.dialogueHandler.onDialogueOpen();
				}

				// Drops key state left over from before the panel opened, so that key does not
				// advance the first line.
				Game.clearKeys(33);
			}
			initialized = true;
	}

	final void reset() {
		owner = null;
		textRenderer = null;

		lineWidths = null;

		initialized = false;
	}

	static void clearSprites() {
		highlightSprite = null;
		arrowSprite = null;
		markerSprite = null;
	}

	/**
	 * Lines starting with "#" carry a two-character header after the mark; the character at index
	 * 2 chooses the marker animation and the text starts at index 3.
	 */
	private String currentText() {
		if (fromStringTable)
			return Game.getString(currentIndex);

		if (Game.dialogueLines[currentIndex].startsWith("#")) {
			if (markerSprite != null) {
				// Must be a "#" line at least three characters long, or charAt and substring
				// throw.
				switch (Game.dialogueLines[currentIndex].charAt(2)) {
				case '0':
					markerSprite.setAnimation(0, -1);
					break;
				case '1':
					markerSprite.setAnimation(1, -1);
					break;
				case '2':
					markerSprite.setAnimation(2, -1);
					break;
				case '3':
					markerSprite.setAnimation(3, -1);
					break;
				default:
					markerSprite.setAnimation(1, -1);
					break;
				}
			}
			return Game.dialogueLines[currentIndex].substring(3);
		}

		return Game.dialogueLines[currentIndex];
	}

	final boolean isOpen() {
		return initialized;
	}

	final boolean isInstant() {
		if (holdFrames <= 0) {
			return true;
		}
		return false;
	}

	private boolean isActiveNode() {
		// Assumes Game.dialogue is not null; the node directly under it is the one that
		// takes the player's choice.
		return this == Game.dialogue.child;
	}

	private void branchTo(int newIdx) {
		revealing = false;
		branching = true;
		branchTarget = newIdx;
	}

	private void finish() {
		revealing = false;
		branching = false;
		Game.endDialogue();
	}

	final void render() {
		// Read every frame so the panel follows the current vertical offset from Game.
		screenOffset = Game.dialogueOffsetY;

		if (!initialized)
			return;

		// The child is drawn first, so this node is painted over it.
		if (child != null) {
			child.render();
		}

		int textBoxX, textBoxY;

		if (owner != null) {
			textBoxX = -boxWidth / 2 + owner.screenX;

			// ensure the text box is always fully visible
			if (textBoxX < 0) {
				textBoxX = 0;
			} else if (textBoxX + boxWidth > 320) {
				textBoxX = 320 - boxWidth;
			}

			textBoxY = Game.resolveY(-132 + owner.screenY, (owner.bounds[1] - owner.bounds[3]
					>> 8)
					+ owner.screenY - 87);
			// Sets slideY to the full width so that update, which waits while slideY < boxWidth,
			// never holds the bubble.
			slideY = TEXT_BOX_MAX_WIDTH;

			if (revealing) {
				Game.setColor(0xFFFFFFFF);
				Game.fillRoundRect(textBoxX, (textBoxY + 25), boxWidth, 37, 26, 17);

				Game.setColor(0x00000000);
				Game.drawRoundRect(textBoxX, (textBoxY + 25), boxWidth, 37, 26, 17);

				lineWidths = textRenderer.wrap("\\1" + currentText(), boxWidth
						- TEXT_BOX_MARGIN_L - TEXT_BOX_MARGIN_R, 0x00000000);

				textRenderer.setStyle(0x00000000);
				textRenderer.drawWrapped(Game.graphics, "\\1" + currentText(), lineWidths,
						(textBoxX + boxWidth / 2), textBoxY + 43, charOffset,
						2, 3);
			} else {
				// A finished bubble frees itself on its next draw; after that render and update do
				// nothing.
				reset();
			}
		} else {
			slideY = 11;			
			lineWidths = textRenderer.wrap("\\0" + currentText(), 197, 0x00000000);
			highlightSprite.setPosition(TEXT_BOX_MAX_WIDTH, slideY + 52 + screenOffset);
			markerSprite.setPosition(-1, slideY - 11 + screenOffset);

			if (focused)
				highlightSprite.draw();

			if (!focused)
				markerSprite.drawFrame(0);

			if (focused)
				markerSprite.draw();

			textRenderer.setStyle(0x00000000);
			Game.graphics.setColor(0xFFFFFF);
			// Subtracting 48 turns the header digit into 0-9, so the label string index is
			// 250-259.
			final int currentString = (Game.dialogueLines[currentIndex])
					.charAt(2) - 48 + 250;
			final String currentText = Game.getString(currentString);
			textRenderer.measure(currentText);

			textRenderer.setStyle(0x00000000);
			if (focused) {
				Game.drawLabelBox(Game.graphics, 84, (slideY + screenOffset + 30
						- TextRenderer.getMeasuredHeight() - 3 + 10), (TextRenderer.getMeasuredWidth() + 4),
						(TextRenderer.getMeasuredHeight() - (-3) - 4));

				textRenderer.drawString(Game.graphics, currentText, 86, slideY + 30
						+ screenOffset + 5, 36);
				// Unreachable while slideY is fixed at 11 just above; the body text is drawn only
				// when slideY is at least 11.
				if (slideY < 11)
					return;

				textRenderer.setStyle(0x00000000);
				textRenderer.drawWrapped(Game.graphics, "\\0" + currentText(), lineWidths, 85,
						(72 + screenOffset - 7), charOffset, 2, 6);
			}

			// The arrow shows only when key presses drive the panel.
			if (holdFrames <= 0 && focused) {
				arrowSprite.setPosition(306, (4 + screenOffset + 33));
				arrowSprite.draw();
			}
		}
	}

	/**
	 * Advances the reveal by two characters per tick and, at the end of a line, moves to the next
	 * line, a branch, a child node or the end.
	 */
	final void update() {
		// if the dialogue was not started or has been finished... then no-op
		if (!initialized)
			return;

		if (child != null) {
			child.update();
		}
		// an unfocused node regains focus once its child has lost it,
		// otherwise it waits while revealing.
		if (!focused && !branching) {
			if (child != null && !child.focused) {
				focused = true;
			} else {
				if (revealing)
					return;
			}
		}

		// normal dialogue (char by char)
		if (owner != null) {
			if (revealing && slideY < boxWidth || !revealing && slideY > 0)
				return;

			// revealing text
			frameCounter++;
			// The counter is clamped so it stops exactly at holdFrames, which the equality test
			// below needs.
			if (frameCounter > holdFrames) {
				frameCounter = holdFrames;
			}

			if (frameCounter == holdFrames) {
				// lineWidths[0] is compared with the character offset, so the text is treated as
				// fully shown once charOffset + 2 reaches it.
				if ((charOffset + 2) < lineWidths[0]) {
					charOffset += 2;
					frameCounter = 0;
				} else {
					if (currentIndex < lastIndex) {
						currentIndex++;
						charOffset = 0;
						frameCounter = 0;
						lineWidths = textRenderer.wrap(currentText(), boxWidth
								- TEXT_BOX_MARGIN_L - TEXT_BOX_MARGIN_R, 0x00000000);
					} else { // finished
						revealing = false;

					}
				}
			}
		} else {
			arrowSprite.update(Game.frameTime);

			if (!revealing) {
				// handle branching
				if (branching) {
					// A branch set up by branchTo is carried out here on the next update: it
					// restarts the reveal at the target line.
					slideY = 0;
					revealing = true;
					currentIndex = branchTarget;
					charOffset = 0;
					frameCounter = 0;
					needsRedraw = true;
					return;
				} else if ((!isActiveNode())) { // release the node once it is finished
					reset();
					if (child != null) {
						child.reset();
					}
					child = null;
					if (holdFrames == 0 && Game.dialogueHandler != null) {
						Game.dialogueHandler.onDialogueClose();
					}
					return;
				} else {
					return;
				}
			}

			// revealing text
			frameCounter++;
			if (frameCounter > holdFrames) {
				frameCounter = holdFrames;
			}

			// handles timed or instant updates
			if (holdFrames > 0 && frameCounter == holdFrames || holdFrames <= 0
					&& Game.isPressed(16416)) {
				Game.clearKeys(16);
				needsRedraw = true;
				Game.needsRepaint = true;

				if ((charOffset + 2) < lineWidths[0]) {
					charOffset += 2;
					frameCounter = 0;
				} else {
					// furthestIndex tracks the furthest line reached across the prompt and its
					// child, so both nodes move forward together.
					if (currentIndex < lastIndex && furthestIndex < lastIndex) {
						// Advances the furthestIndex, keeping it in sync with
						// the
						// current index
						if (furthestIndex < currentIndex) {
							furthestIndex = currentIndex;
						}

						furthestIndex++;

						if (isActiveNode()) {

							// A "#" line whose index-1 character is not '0' continues in the same
							// node; otherwise focus goes back to the prompt.
							if ((Game.dialogueLines[furthestIndex]).startsWith("#")
									&& (Game.dialogueLines[furthestIndex]).charAt(1) != '0') {
								currentIndex++;
								charOffset = 0;
								frameCounter = 0;

								lineWidths = textRenderer.wrap(currentText(), 227,
										0x00000000);
							} else {
								focused = false;
								Game.dialogue.focused = true;

								// A different index-2 header character from the prompt's current
								// line means another branch, so the prompt jumps there.
								if ((Game.dialogueLines[furthestIndex]).charAt(2) != Game.dialogueLines[Game.dialogue.currentIndex]
									.charAt(2)) {
									Game.dialogue.branchTo(furthestIndex);
								} else {
									// After selecting an option, the prompt node
									// has
									// to advance its furthestIndex and
									// currentIndex
									Game.dialogue.currentIndex = furthestIndex;
								}
							}

						} else {
							if ((Game.dialogueLines[furthestIndex]).startsWith("#")) {

								// A '0' at index 1 returns to this node; a new index-2 character
								// starts a branch, otherwise the next line follows.
								if ((Game.dialogueLines[furthestIndex]).charAt(1) == '0') {
									if (child != null) {
										focused = true;

										// Prompt is done - de-focus the toggle
										// nodes that come after the prompt
										child.focused = false;
									}
									if ((Game.dialogueLines[furthestIndex])
										.charAt(2) != (Game.dialogueLines[furthestIndex - 1])
											.charAt(2)) {
										focused = true;
										branchTo(furthestIndex);
									} else {
										currentIndex++;
										charOffset = 0;
										frameCounter = 0;
										lineWidths = textRenderer.wrap(
												currentText(), 227, 0x00000000);
									}
								} else {
									// Any other "#" line is handed to a child node, created on
									// first use, and this node gives up focus.
									if (child == null) {
										child = new DialogueNode();
										child.start(null, textRenderer,
												fromStringTable, furthestIndex,
												lastIndex, holdFrames);
									} else {
										child.focused = true;

										if ((Game.dialogueLines[furthestIndex])
											.charAt(2) != (Game.dialogueLines[furthestIndex - 1])
												.charAt(2)) {
											child.branchTo(furthestIndex);
											return;
										} else {
											// Toggle is waiting to be selected,
											// advance its currentIndex
											child.currentIndex = furthestIndex;
										}
									}

									focused = false;
								}
							} else {
								currentIndex++;
								charOffset = 0;
								frameCounter = 0;
								lineWidths = textRenderer.wrap(currentText(), 227,
										0x00000000);
							}
						}
					} else {
						if (isActiveNode()) {
							// The end of the lines closes both the node that has the choice and
							// the active dialogue.
							finish();
							Game.dialogue.finish();
						} else {
							finish();
							if (child != null) {
								child.finish();
							}
						}
					}
				}
			}
		}
	}
}
