/*
 * Loads a packed binary sprite archive from a resource and draws animated frames of it with MIDP
 * Graphics. The constructor reads the resource into bytes. readHeader checks the first word and
 * copies the archive into the int array data. parseData then builds the sequence, frame, track,
 * image and region tables; stored offsets are byte offsets, divided by 4 to index data. A caller
 * gets a sequence state array from findSequenceByName, sets its origin and time, and passes it to
 * drawFrame. drawFrame fills the per-node tracks through the recursive updateTransform, then draws
 * the visible nodes, sharing tracks, the transform stack and keyAddr through fields.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	/**
	 * Indexed by the 3-bit mirror code built in drawFrame (2 for a negative track[2], 4 for a
	 * negative track[3], 1 for a nonzero track[4]). The entry becomes the transform argument of
	 * Graphics.drawRegion.
	 */
	private static final byte FLIP_TABLE[] = new byte[] {0, 6, 2, 4, 1, 7, 3, 5};
	public SpriteSheet() {
	}
	
	private DataInputStream input;
	/**
	 * The first three ints of the archive: header[0] is compared with a fixed word, and header[2]
	 * gives the byte size that sizes data.
	 */
	private int header[] = new int[3];
	/**
	 * The whole archive as big-endian ints, header words included, so data[i] is the word at byte
	 * 4 * i; parseData reads counts and offsets from fixed low slots.
	 */
	private int[] data;
	private Image[] images;
	/**
	 * One 8-int state per sequence: [0] word address of its record, [1] word index of its name
	 * entry, [2] first frameTable row, [3] frame count, [4] and [5] origin, [6] animation index,
	 * [7] time.
	 */
	private int[][] sequences;
	/**
	 * One row per entry of the flat node array: [0],[1] top-left, [2],[3] signed values that pick
	 * mirroring, [4] adds 1 to the mirror code, [5] image list entry or -1, [6] dynRegions slot or
	 * -1, [7] hidden.
	 */
	private int[][] tracks;
	private int imageCount;
	private int imageTable;
	/**
	 * Row [0] of each frame holds the word address of its record, whose words are node count, root
	 * node offset and node array offset.
	 */
	private int[][] frameTable;
	/**
	 * Sized data[14] * 6, so data[14] bounds the levels pushed: one by drawFrame plus one for each
	 * parent on the current path.
	 */
	private int[] transformStack;
	private int drawCount;
	/**
	 * Static source rectangles: [0] image index, [1],[2] last draw position, [3],[4] source x and
	 * y, [5],[6] width and height.
	 */
	private int[][] regions;
	/**
	 * Rectangles computed from interpolated region keys, filled through extraCount during one
	 * frame's traversal.
	 */
	private int[][] dynRegions;
	private boolean hasAnimKeys = false;
	private int dataOffset;
	private int childStride;
	private int nodeStride;
	private int nodeCount;
	private int nodeAddr;
	private int nodeOffset;
	private int stackTop;
	private int trackIndex;
	private int frameTime;
	/**
	 * Word address of the current node's 8-int key record; updateTransform adds 8 before each
	 * child, so records follow the tree depth first.
	 */
	private int keyAddr;
	private int keyX, keyY, keyHidden, keyRegion;
	private int srcX = 0, srcY = 0, srcW = 0, srcH = 0;
	private int useKeyX, useKeyY, useKeyHidden;
	private int regionMode;
	private int extraCount;
	/**
	 * Static, so every instance shares it; it carries one node's transform and anchor from
	 * computation to the drawRegion call.
	 */
	private static int[] transformParams = new int[2];

	/**
	 * The whole resource is kept in memory because parseData reopens the same bytes at each
	 * image's offset.
	 */
	public SpriteSheet(String name) {
		byte[] resourceData = readResource(name);
		loadFromBytes(resourceData, 0);
	}

	/**
	 * Drops only the decoded images; data and the other tables stay.
	 */
	public final void release() {
		if (images != null) {
			for (int i = images.length - 1; i >= 0; i--) {
				images[i] = null;
			}
			images = null;
		}
	}

	/**
	 * Resets the caller's animation index to 0 and returns word 5 of entry 0 of the animation
	 * table, the same bound drawFrame uses to wrap sequence[7].
	 */
	public final int getFrameDuration(int[] sequence) {
		sequence[6] = 0;
		int currentSequence = sequence[0];

		// Determine animation key table from sequence data.
		int frameIndex = dataOffset + data[currentSequence + 7] / 4;
		return data[frameIndex + 5];
	}

	/**
	 * Draws every frame from row sequence[2] through sequence[2] + sequence[3] - 1 at origin
	 * sequence[4], sequence[5] using time sequence[7]. Any exception inside is printed and ends
	 * the call.
	 */
	public final void drawFrame(Graphics g, int[] sequence) {
		try {
		int frameStart;
		int frameCount;
		int animFrame;
		int currentSequence;

		// Forcing the index to 0 means entry 0 of the animation table is the one used below.
		sequence[6] = 0;
		currentSequence = sequence[0];

		// Determine animation key table from sequence data.
		int seqDataIndex = dataOffset + data[currentSequence + 7] / 4;
		// A time past the duration wraps to 0, while a time equal to it is kept: with duration 30,
		// time 31 becomes 0 and 30 stays.
		if (sequence[7] > data[seqDataIndex + 5]) {
			sequence[7] = 0;
		}
		
		extraCount = 0;

		// Strides are stored in bytes and converted to word counts.
		nodeStride = data[currentSequence + 11] / 4;
		childStride = data[currentSequence + 9] / 4;
		frameStart = sequence[2];
		frameCount = sequence[3];
		frameTime = sequence[7];

		animFrame = sequence[6];
		int currentAnim;
		// With animFrame fixed at 0, keys apply only when word 6 of the sequence record is 0 or
		// more.
		if (animFrame <= data[currentSequence + 6] && animFrame != -1) {
			hasAnimKeys = true;
		} else {
			hasAnimKeys = false;
		}

		currentAnim = 0;
		if (hasAnimKeys) {
			// Animation entries are 8 ints wide, hence the shift by 3.
			int animEntry = dataOffset + data[currentSequence + 7] / 4 + (animFrame << 3);
			// The animation must cover exactly the frames of this sequence.
			if (data[animEntry + 1] != frameCount) {
				return;
			}
			// currentAnim walks per-frame animation records, 4 ints each, advanced after each
			// frame is drawn.
			currentAnim = dataOffset + data[animEntry + 2] / 4;
		}

		for (int i = frameStart; i < frameStart + frameCount; i++) {
			for (int t = 0; t < tracks.length; t++) {
				int[] e = tracks[t];
				// Every track is reset for each frame because updateTransform writes only tracks
				// of nodes it reaches, and writes the region and hidden slots only in some
				// branches.
				e[0] = 0;
				e[1] = 0;
				e[2] = 1;
				e[3] = 1;
				e[4] = 0;
				e[5] = -1;
				e[6] = -1;
				e[7] = 0;
			}
			keyX = 0;
			keyY = 0;
			keyHidden = 0;
			keyRegion = 0;

			int[] frame = frameTable[i];

			stackTop = 0;

			if (hasAnimKeys) {
				int currentFrame = frame[0];
				// The frame's animation record must list as many nodes as the frame; otherwise
				// drawing stops, leaving earlier frames drawn.
				if (data[currentAnim + 1] != data[currentFrame]) {
					return;
				}
				keyAddr = dataOffset + data[currentAnim + 2] / 4;
			}

			// Root level of the stack; its slot 5 is never written and stays 0, so the root
			// inherits no hidden flag.
			transformStack[stackTop] = sequence[4] + frame[1];
			transformStack[stackTop + 1] = sequence[5] + frame[2];
			stackTop += 6;

			// Determine sprite node data and child node data from current
			// frame data.
			int currentFrame = frame[0];
			int seqNodes = dataOffset + data[currentFrame + 1] / 4;
			nodeAddr = dataOffset + data[currentFrame + 2] / 4;
			nodeCount = data[currentFrame];

			// Update transformation keys on all traversed tracks.
			extraCount = 0;
			updateTransform(seqNodes);

			int currentNode = nodeAddr;
			int imageData = dataOffset + data[21] / 4;
			int regionIndex = 0;
			drawCount = 0;
			int extraIndex = 0;
			// Drawing follows node-array order, not tree order; a node is drawn only when its
			// flags word has top nibble 1 and its track is not hidden.
			for (int j = 0; j < nodeCount; j++) {
				int[] track = tracks[j];
				if ((data[currentNode + 1] & 0xf0000000) == 0x10000000 && track[7] == 0) {
					int currentRegion = track[5];
					// An image reference of -1 marks a filled rectangle. Word 6 packs width high
					// and height low, so 0x00200010 gives 32 by 16, and word 7 is the colour.
					if (data[currentNode + 5] == -1) {
						int drawWidth = (data[currentNode + 6] >> 16) & 0xffff;
						int drawHeight = data[currentNode + 6] & 0xffff;
						int backColor = data[currentNode + 7];
						g.setColor(backColor);
						g.setClip(track[0], track[1], drawWidth, drawHeight);
						g.fillRect(track[0], track[1], drawWidth, drawHeight);
						// The clip is reset to a fixed 320 by 320 area, not to the clip in force
						// before.
						g.setClip(0, 0, 320, 320);
					} else {
						int spriteData = dataOffset + data[currentNode + 5] / 4;
						int imageAddr = dataOffset + data[spriteData] / 4;
						// For example, a track negative on x only gives code 2 and uses
						// FLIP_TABLE[2].
						int flip = 0;
						if (track[2] < 0) {
							flip += 2;
						}
						if (track[3] < 0) {
							flip += 4;
						}
						if (track[4] != 0) {
							flip += 1;
						}
						// Mirrored axes move the anchor to the opposite edge.
						int anchor;
						if (track[2] < 0) {
							if (track[3] < 0) {
								anchor = 40;
							} else {
								anchor = 24;
							}
						} else if (track[3] < 0) {
							anchor = 36;
						} else {
							anchor = 20;
						}
						transformParams[0] = FLIP_TABLE[flip];
						transformParams[1] = anchor;
						
						if (track[6] == -1) {
							// Region records are 4 ints, so imageData 200 and imageAddr 212 give
							// region 3.
							regionIndex = (imageAddr - imageData) / 4;
							// A region key selects entry currentRegion of the node's image list
							// instead of entry 0.
							if (currentRegion != -1) {
								imageAddr = dataOffset + data[spriteData + currentRegion] / 4;
								regionIndex = (imageAddr - imageData) / 4;
							}
							Image image = images[regions[regionIndex][0]];
							regions[regionIndex][1] = track[0];
							regions[regionIndex][2] = track[1];
							drawCount++;
							g.drawRegion(image,
									regions[regionIndex][3],
									regions[regionIndex][4],
									regions[regionIndex][5],
									regions[regionIndex][6], transformParams[0], regions[regionIndex][1],
									regions[regionIndex][2], transformParams[1]);
						} else {
							// Dynamic rectangles are taken in draw order through extraIndex; the
							// position passes through the slots of regionIndex as last set.
							regions[regionIndex][1] = track[0];
							regions[regionIndex][2] = track[1];
							g.drawRegion(images[dynRegions[extraIndex][0]],
									dynRegions[extraIndex][1],
									dynRegions[extraIndex][2],
									dynRegions[extraIndex][3],
									dynRegions[extraIndex][4], transformParams[0], regions[regionIndex][1],
									regions[regionIndex][2], transformParams[1]);
							extraIndex++;
						}
					}
				}
				currentNode += nodeStride;
			}
			
			if (hasAnimKeys) {
				currentAnim += 4;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * data gets ceil(header[2] / 4) ints, so size 10 gives 3. A size under 12 leaves no room for
	 * the header copy. That case and any read failure print the trace and return false.
	 */
	private boolean readHeader(DataInputStream input) {
		try {
			this.input = input;
			for (int i = 0; i < 3; i++) {
				header[i] = this.input.readInt();
				System.out.println(i + "," + Integer.toHexString(header[i]));
			}
			if (header[0] != 0x47656D31) {
				// Not sprite archive data; closing the null stream throws into the handler below.
				((InputStream) null).close();
				return false;
			}
			int datasize = header[2];
			data = new int[(datasize + 4 - 1) / 4];
			for (int i = 0; i < 3; i++) {
				data[i] = header[i];
			}
			for (int i = 3; i < data.length; i++) {
				data[i] = this.input.readInt();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sets the track of one node, then recurses into its children. Its position is the parent's
	 * stacked position plus a key value or the defaults in words 8 and 9.
	 */
	private void updateTransform(int node) {
		int offsetX, offsetY;
		int hidden;
		int animKeyCount, animKeyAddr;

		offsetX = 0;
		offsetY = 0;
		hidden = 0;

		if (stackTop > 0) {
			int index = stackTop - 6;
			offsetX = transformStack[index];
			// Transform stack frames are 6 ints each: slot 0 holds the x offset, slot 1 the y
			// offset and slot 5 the inherited hidden flag. drawFrame pushes the root frame before
			// the first call, so only the root node may see stackTop 0.
			offsetY = transformStack[index + 1];
			// Bit 19 of the node's flags word takes the parent's hidden flag.
			if ((data[node + 1] & 0x80000) == 0x80000) {
				hidden = transformStack[index + 5];
			}
		}
		// Word 4 points at the node's entry in the flat node array, and that index picks the
		// track: nodeAddr 100, stride 16 and entry 148 give track 3.
		nodeOffset = dataOffset + data[node + 4] / 4;
		trackIndex = (nodeOffset - nodeAddr) / nodeStride;
		int[] currentTrack = tracks[trackIndex];
		int dstX, dstY;
		if (hasAnimKeys) {
			animKeyCount = data[keyAddr + 1];
			animKeyAddr = dataOffset + data[keyAddr + 2] / 4;
			// Key results are reset for each node so values from the previous node do not carry
			// over.
			keyX = 0;
			keyY = 0;
			keyHidden = 0;
			keyRegion = 0;
			srcX = 0;
			srcY = 0;
			srcW = 0;
			srcH = 0;
			useKeyX = 0;
			useKeyY = 0;
			useKeyHidden = 0;
			regionMode = 0;
			// Each key track is 4 ints: code, key count, key offset and flags, whose bit 0 turns
			// on looping. Each key is 4 ints: time in the high 16 bits of word 0, mode in the low
			// 16, value in word 1.
			for (int i = 0; i < animKeyCount; i++) {
				int keyCount = data[animKeyAddr + 1];
				int trackAddr = dataOffset + data[animKeyAddr + 2] / 4;
				int prevValue = 0;
				int value = 0;
				int prevTime = -1;
				int interp = -1;
				int prevInterp = -1;
				int keyCode = data[animKeyAddr];
				int time = frameTime;

				// Handle looping for animation.
				if ((data[animKeyAddr + 3] & 1) == 1) {
					// Looping maps time into the key span: keys at 10 and 30 with frameTime 45
					// give 10 + 45 % 20 = 15. Equal first and last times divide by zero, and
					// drawFrame's catch ends the draw.
					int lastTime = data[trackAddr + 4 * (keyCount - 1)] >> 16 & 0xffff;
					int firstTime = data[trackAddr] >> 16 & 0xffff;
					time = firstTime + frameTime % (lastTime - firstTime);
				}

				// Handle different types of keys (position, visibility, image region).
				switch (keyCode) {
				case 0:
				case 1: {
					int result = 0;
					int found = 0;
					// Before the first key its value is taken. Between keys, a previous mode of 1
					// interpolates and 0 holds. Keys (10, 0, mode 1) and (20, 40) at time 15 give
					// 40 * 5 / 10 = 20.
					for (int j = 0; j < keyCount; j++) {
						int keyTime = data[trackAddr] >> 16 & 0xffff;
						int mode = data[trackAddr] & 0xffff;
						value = data[trackAddr + 1];
						if (time < keyTime) {
							if (prevTime == -1) {
								if (mode == 1 || mode == 0) {
									result = value;
									found = 1;
								}
								break;
							}
							if (prevTime < time) {
								if (prevInterp == 1) {
									result = (value - prevValue) * (time - prevTime) / (keyTime - prevTime) + prevValue;
									found = 1;
									break;
								}
								if (prevInterp == 0) {
									result = prevValue;
									found = 1;
								}
								break;
							}
							System.out.println("in setAnimKey : Error no1 ここには来ないはず");
						} else if (time == keyTime) {
							if (mode == 1 || mode == 0) {
								result = value;
								found = 1;
							}
							break;
						}
						prevTime = keyTime;
						prevInterp = mode;
						prevValue = value;
						trackAddr += 4;
					}
					// Past the last key, or when no rule matched, the last value read is used;
					// with no keys that is 0.
					if (found == 0) {
						result = value;
					}
					if (keyCode == 0) {
						keyX = result;
						useKeyX = 1;
					} else {
						keyY = result;
						useKeyY = 1;
					}
					break;
				}
				case 5:
					// Visibility keys are steps: the low byte of the value in force, or of the
					// first key before the track starts.
					for (int j = 0; j < keyCount; j++) {
						int keyTime = data[trackAddr] >> 16 & 0xffff;
						value = data[trackAddr + 1] & 0xff;
						if (time < keyTime) {
							if (prevTime == -1) {
								keyHidden = value;
								useKeyHidden = 1;
								break;
							}
							if (prevTime < time) {
								keyHidden = prevValue;
								useKeyHidden = 1;
								break;
							}
						} else if (time == keyTime) {
							keyHidden = value;
							useKeyHidden = 1;
							break;
						}
						prevTime = keyTime;
						prevValue = value;
						trackAddr += 4;
					}
					if (useKeyHidden == 0) {
						keyHidden = value;
						useKeyHidden = 1;
					}
					break;
				case 7:
					// Mode 0 selects an image list entry; mode 1 reads a source rectangle from
					// that entry's region record, interpolated when time lies between two keys.
					for (int j = 0; j < keyCount; j++) {
						int keyTime = data[trackAddr] >> 16 & 0xffff;
						interp = data[trackAddr] & 0xffff;
						value = data[trackAddr + 1];
						if (time < keyTime) {
							if (prevTime == -1) {
								if (interp == 0) {
									keyRegion = value;
									regionMode = 1;
									break;
								}
								if (interp == 1) {
									int keyImage = dataOffset + data[nodeOffset + 5] / 4;
									int keyIndex = data[keyImage + value];
									int keyDatas = dataOffset + keyIndex / 4;
									// Word 2 packs left and right edges, word 3 top and bottom,
									// high half first, so srcW and srcH hold the right and bottom
									// edges.
									srcX = data[keyDatas + 2] >> 16 & 0xffff;
									srcY = data[keyDatas + 3] >> 16 & 0xffff;
									srcW = data[keyDatas + 2] & 0xffff;
									srcH = data[keyDatas + 3] & 0xffff;
									regionMode = 2;
								}
							} else {
								if (prevTime < time) {
									if (interp == 0) {
										keyRegion = prevValue;
										regionMode = 1;
										break;
									}
									if (interp == 1) {
										int keyImage = dataOffset + data[nodeOffset + 5] / 4;
										int keyDatas1 = dataOffset + data[keyImage + prevValue] / 4;
										int keyDatas2 = dataOffset + data[keyImage + value] / 4;
										int srcX1 = data[keyDatas1 + 2] >> 16 & 0xffff;
										int srcY1 = data[keyDatas1 + 3] >> 16 & 0xffff;
										int srcW1 = data[keyDatas1 + 2] & 0xffff;
										int srcH1 = data[keyDatas1 + 3] & 0xffff;

										int srcX2 = data[keyDatas2 + 2] >> 16 & 0xffff;
										int srcY2 = data[keyDatas2 + 3] >> 16 & 0xffff;
										int srcW2 = data[keyDatas2 + 2] & 0xffff;
										int srcH2 = data[keyDatas2 + 3] & 0xffff;
										// Left edges 0 and 20 at time 15, between keys at 10 and
										// 20, give 20 * 5 / 10 + 0 = 10.
										srcX = (srcX2 - srcX1) * (time - prevTime) / (keyTime - prevTime) + srcX1;
										srcY = (srcY2 - srcY1) * (time - prevTime) / (keyTime - prevTime) + srcY1;
										srcW = (srcW2 - srcW1) * (time - prevTime) / (keyTime - prevTime) + srcW1;
										srcH = (srcH2 - srcH1) * (time - prevTime) / (keyTime - prevTime) + srcH1;
										regionMode = 2;
									}
									break;
								}
								System.out.println("in setAnimKey : Error no2 ここには来ないはず");
							}
						} else if (time == keyTime) {
							if (interp == 0) {
								keyRegion = value;
								regionMode = 1;
								break;
							}
							if (interp == 1) {
								int keyImage = dataOffset + data[nodeOffset + 5] / 4;
								int keyDatas = dataOffset + data[keyImage + value] / 4;
								srcX = data[keyDatas + 2] >> 16 & 0xffff;
								srcY = data[keyDatas + 3] >> 16 & 0xffff;
								srcW = data[keyDatas + 2] & 0xffff;
								srcH = data[keyDatas + 3] & 0xffff;
								regionMode = 2;
							}
							break;
						}
						prevTime = keyTime;
						prevValue = value;
						trackAddr += 4;
					}
					// After the last key, the last mode and value read apply.
					if (regionMode == 0) {
						if (interp == 0) {
							keyRegion = value;
							regionMode = 1;
						} else if (interp == 1) {
							int keyImage = dataOffset + data[nodeOffset + 5] / 4;
							int keyIndex = data[keyImage + value];
							int keyDatas = dataOffset + keyIndex / 4;
							srcX = data[keyDatas + 2] >> 16 & 0xffff;
							srcY = data[keyDatas + 3] >> 16 & 0xffff;
							srcW = data[keyDatas + 2] & 0xffff;
							srcH = data[keyDatas + 3] & 0xffff;
							regionMode = 2;
						}
					}
					break;
				default:
					break;
				}
				animKeyAddr += 4;
			}
			// Key positions replace, not add to, the defaults in words 8 and 9; both are relative
			// to the parent.
			if (useKeyX == 1) {
				dstX = offsetX + keyX;
			} else {
				dstX = offsetX + data[node + 8];
			}
			if (useKeyY == 1) {
				dstY = offsetY + keyY;
			} else {
				dstY = offsetY + data[node + 9];
			}
			// A hidden key of 1 hides the node and is pushed for children that inherit it; a key
			// of 0 cannot show a node whose parent is hidden.
			if (useKeyHidden == 1) {
				if (keyHidden == 1) {
					currentTrack[7] = 1;
					hidden = 1;
				} else {
					if (hidden == 1) {
						currentTrack[7] = 1;
					}
				}
			} else {
				if (hidden == 1) {
					currentTrack[7] = 1;
				} else {
					currentTrack[7] = 0;
				}
			}
			// Mode 2 puts a computed rectangle in the next dynRegions slot and its index in
			// track[6]; with neither mode, entry 0 of the image list is used.
			if (regionMode == 1) {
				currentTrack[5] = keyRegion;
			} else if (regionMode == 2) {
				int animData = dataOffset + data[nodeOffset + 5] / 4;
				int keyData = dataOffset + data[animData] / 4;
				int imageAddr = dataOffset + data[keyData + 1] / 4;
				// Image table entries are 8 ints, so the word distance is divided by 8.
				int imageIndex = (imageAddr - imageTable) / 8;
				dynRegions[extraCount][0] = imageIndex;
				dynRegions[extraCount][1] = srcX;
				dynRegions[extraCount][2] = srcY;
				dynRegions[extraCount][3] = srcW - srcX;
				dynRegions[extraCount][4] = srcH - srcY;
				currentTrack[6] = extraCount;
				extraCount++;
			} else {
				currentTrack[5] = -1;
			}
		} else {
			// Without keys the inherited hidden flag is ignored and the node is shown.
			dstX = offsetX + data[node + 8];
			dstY = offsetY + data[node + 9];
			currentTrack[7] = 0;
		}
		// Word 2 packs the pivot, x high and y low: position (100, 50) with pivot 0x00080010 gives
		// top-left (92, 34). Children are offset from the unpivoted position.
		int pivot = data[node + 2];
		currentTrack[0] = dstX - (pivot >> 16 & 0xffff);
		currentTrack[1] = dstY - (pivot & 0xffff);
		// The arithmetic shift keeps the sign that drawFrame reads for mirroring.
		currentTrack[2] = data[node + 10] >> 12;
		currentTrack[3] = data[node + 11] >> 12;
		currentTrack[4] = data[node + 12] >> 12;
		
		int childCount = data[node + 5];
		if (childCount > 0) {
			// The level is popped after the children so each sibling sees the same parent state.
			transformStack[stackTop] = dstX;
			transformStack[stackTop + 1] = dstY;
			transformStack[stackTop + 5] = hidden;
			stackTop += 6;

			int currentPos = dataOffset + data[node + 7] / 4;
			for (int i = 0; i < childCount; i++) {
				// Advancing before each call gives the first child the record right after its
				// parent's.
				keyAddr += 8;
				updateTransform(currentPos);
				currentPos += childStride;
			}
			
			stackTop -= 6;
		}
	}

	private boolean loadFromBytes(byte[] byteargs, int startOffset) {
		ByteArrayInputStream rawstream;
		rawstream = new ByteArrayInputStream(byteargs);
		DataInputStream dataStream = new DataInputStream(rawstream);
		long skip = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				skip -= dataStream.skip(skip);
				if (skip > 0) {
					continue;
				}
				break;
			}
		} catch (Exception exception) {
		}
		if (!readHeader(dataStream)) {
			return false;
		}
		try {
			dataStream.close();
		} catch (Exception e) {

		}
		// Images are decoded from the byte array, not the closed stream.
		return parseData(byteargs, 0);
	}

	/**
	 * Copies the resource in 256-byte reads; returns null when it is not found or reading fails.
	 */
	private byte[] readResource(String name) {
		InputStream stream;
		if ((stream = this.getClass().getResourceAsStream(name)) == null) {
			return null;
		}
		byte[] buffer = new byte[256];
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		try {
			int len;
			while ((len = stream.read(buffer)) >= 0) {
				temp.write(buffer, 0, len);
			}
			stream.close();
			buffer = temp.toByteArray();
			temp.close();
			return buffer;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * The name table at data[6] is addressed from byte 0; every other offset is added to
	 * dataOffset.
	 */
	private boolean parseData(byte[] byteargs, int startOffset) {
		imageTable = 0;
		drawCount = 0;
		dataOffset = 0;
		imageCount = 0;
		childStride = 0;
		nodeStride = 0;
		nodeCount = 0;
		nodeAddr = 0;
		stackTop = 0;
		dataOffset = data[5] / 4;
		frameTable = new int[data[17]][];
		
		int frameIndex = 0;
		int sequenceIndex = 0;
		int seqAddr = data[6] / 4;
		sequences = new int[data[8]][];
		for (int i = 0; i < data[8]; i++) {
			int[] sequence = new int[8];
			sequences[sequenceIndex++] = sequence;
			sequence[0] = dataOffset + data[seqAddr] / 4;
			sequence[1] = seqAddr;
			sequence[2] = frameIndex;
			// Word 4 of a sequence record is its frame count; its frames take consecutive
			// frameTable rows.
			sequence[3] = data[sequence[0] + 4];
			sequence[6] = -1;
			int frameAddr = dataOffset + data[sequence[0] + 5] / 4;
			for (int j = 0; j < sequence[3]; j++) {
				int[] frame = new int[6];
				frame[0] = frameAddr;
				frameTable[frameIndex] = frame;
				frameIndex++;
				frameAddr += 4;
			}
			// An entry is one offset word plus the name words, whose first holds the length and
			// three characters. Length 5 needs 2 name words, giving a step of 1 + (5 / 4 + 1) = 3.
			seqAddr += 1 + ((data[seqAddr + 1] >>> 24) / 4 + 1);
		}
		transformStack = new int[data[14] * 6];
		int trackCount = data[15];
		tracks = new int[trackCount][];
		for (int i = 0; i < trackCount; i++) {
			tracks[i] = new int[8];
		}
		imageCount = data[10];
		images = new Image[imageCount];
		imageTable = dataOffset + data[11] / 4;
		Image image = null;
		int imageAddr = imageTable;
		
		try {
			for (int i = 0; i < imageCount; i++) {
				// Word 4 of each 8-int image entry is a byte offset from the dataOffset base:
				// data[5] 64 and offset 100 give byte 164.
				int use = data[imageAddr + 4];
				int offset = (dataOffset << 2) + use + startOffset;
				if (byteargs != null) {
					ByteArrayInputStream imagestream;
					imagestream = new ByteArrayInputStream(byteargs);
					imagestream.skip(offset);
					// A decode failure returns false before the region tables are built.
					image = Image.createImage(imagestream);
				}
				images[i] = image;
				imageAddr += 8;
			}
		} catch(IOException e){
			e.printStackTrace();
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		int regionCount = data[20];
		int regionAddr = dataOffset + data[21] / 4;
		regions = new int[regionCount][7];
		for (int i = 0; i < regionCount; i++) {
			int x, y, x1, y1;
			// Left 16 with right edge 48 gives width 32 in [5].
			x = data[regionAddr + 2] >> 16 & 0xffff;
			y = data[regionAddr + 3] >> 16 & 0xffff;
			x1 = data[regionAddr + 2] & 0xffff;
			y1 = data[regionAddr + 3] & 0xffff;
			int imageStart = dataOffset + data[regionAddr + 1] / 4;
			int imagePos;
			imagePos = (imageStart - imageTable) / 8;
			regions[i][0] = imagePos;
			regions[i][1] = 0;
			regions[i][2] = 0;
			regions[i][3] = x;
			regions[i][4] = y;
			regions[i][5] = x1 - x;
			regions[i][6] = y1 - y;
			regionAddr += 4;
		}
		
		dynRegions = new int[data[23]][5];
		for (int i = 0; i < dynRegions.length; i++) {
			// -1 marks slots that updateTransform has not filled.
			dynRegions[i][0] = -1;
			dynRegions[i][1] = -1;
			dynRegions[i][2] = -1;
			dynRegions[i][3] = -1;
			dynRegions[i][4] = -1;
		}
		return true;
	}
	
	/**
	 * Returns a fresh copy of the matching state, so a caller's origin and time leave the shared
	 * table untouched; null when no name matches.
	 */
	public final int[] findSequenceByName(String name) {
		for (int i = 0; i < sequences.length; i++) {
			int[] sequence = sequences[i];
			int index = sequence[1] + 1;

			// The name length sits in the top byte, the first three characters below it.
			int nameLength = data[index] >>> 24;
			byte[] nameBytes = new byte[nameLength + 3];
			int nameIndex = 0;
			for (int j = 2; j >= 0; j--) {
				nameBytes[nameIndex++] = (byte)(data[index] >> (j << 3));
			}
			int currentIndex = index;
			// Later words hold four bytes, high first; the 3 spare bytes absorb the last word's
			// padding.
			while (nameIndex < nameLength) {
				currentIndex++;
				for (int j = 3; j >= 0; j--) {
					nameBytes[nameIndex++] = (byte)(data[currentIndex] >> (j << 3));
				}
			}
			// Bytes are decoded with the platform default charset.
			String currentName = new String(nameBytes, 0, nameLength);
			if (name.equals(currentName)) {
				int[] out = new int[8];
				out[7] = -1;
				for (int k = 0; k < 8; k++) {
					out[k] = sequence[k];
				}
				return out;
			}
		}
		return null;
	}
	
	/**
	 * The same count parseData used to size sequences.
	 */
	final int getSequenceCount() {
		return data[8];
	}
	
	/**
	 * Skips index entries with the step ((length + 8) & ~3) / 4, equal to parseData's: length 5
	 * gives 12 / 4 = 3 words. Index must be below the sequence count; nothing checks it.
	 */
	public final String getString(int index) {
		int startIndex = data[6] / 4;
		for (int i = 0; i < index; i++, startIndex += ((data[startIndex + 1] >>> 24) + 4 + 1 + 3 & ~3) / 4){
		}
		
		int currentIndex = startIndex;
		int nameLength = data[currentIndex + 1] >>> 24;
		// The 4 spare bytes cover the first word's three characters and the last word's padding.
		byte[] result = new byte[4 + nameLength];
		int currentNameIndex = 0;
		currentIndex++;
		for (int j = 2; j >= 0; j--) {
			result[currentNameIndex++] = (byte)(data[currentIndex] >> (j << 3));
		}
		for (;currentNameIndex < nameLength;) {
			currentIndex++;
			for (int k = 3; k >= 0; k--) {
				result[currentNameIndex++] = (byte)(data[currentIndex] >> (k << 3));
			}
		}
		return new String(result, 0, nameLength);
	}
}
