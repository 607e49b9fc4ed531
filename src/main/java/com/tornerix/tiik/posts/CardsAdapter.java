/*
 * Binds each post in a list to a card row in a RecyclerView and connects the card's buttons to the
 * Parse backend and to MainActivity. Binding reads the current tab from MainActivity's activated
 * tab buttons, so the same post looks and acts differently in the chats, favourites and browsing
 * views. Taps on the chat and favourite buttons check the id lists held on MainActivity, save or
 * delete Parse rows in the background, and add to those lists only when the save answers without
 * error. The static helpers use the context from the latest constructor call and the user id read
 * once at class load, so a user must be logged in before the class is first used.
 */
package com.tornerix.tiik.posts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tornerix.tiik.R;
import com.tornerix.tiik.chats.ChatActivity;
import com.tornerix.tiik.main.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {

	/**
	 * The posts shown, in display order. The caller's list is held by reference, so changes the
	 * caller makes through it are seen at the next bind.
	 */
	List<Cards> posts;
	/**
	 * Static so the static helpers below can start activities. Each new adapter replaces it, so
	 * every adapter instance and every helper uses the context given to the most recent
	 * constructor.
	 */
	public static Context mContext;

	/**
	 * Shared vibrator service, fetched by the constructor; getTagSearch pulses it for
	 * vibrateDuration milliseconds as feedback on a tag tap.
	 */
	static Vibrator vibrator;
	int vibrateDuration = 50;

	/**
	 * Scratch flags shared by every card. The Show pair decides which icon a bound card draws and
	 * the Click pair decides what a tap does; each use sets its flag to false before its own
	 * search.
	 */
	boolean foundChatBoolClick = false;
	boolean foundChatBoolShow = false;

	boolean foundFavouriteBoolClick = false;
	boolean foundFavouriteBoolShow = false;

	public CardsAdapter(Context ctx, List<Cards> lst) {
		mContext = ctx;
		this.posts = lst;
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Hold the most recent Parse object or query built by a tap or a delete helper. They are
	 * static, so a later tap on any card, or a later helper call, replaces them.
	 */
	static ParseObject addChatObject;
	static ParseObject addFavouriteObject;
	static ParseQuery<ParseObject> findChatQuery, deleteFavouriteButtonQuery,
			deletePostChatsQuery;
	/**
	 * Read once, when the class is first loaded, and never reassigned in this class; it needs a
	 * logged-in current user at that moment.
	 */
	static String currentUserId = ParseUser.getCurrentUser().getObjectId();

	static ParseObject deleteChatObject;

	/**
	 * Index into MainActivity's parallel chat lists, set by a tap on a card whose conversation
	 * already exists.
	 */
	int posCHAT;

	String appLinkStr = "play.google.com/store/apps/details?id=com.tornerix.tiik";

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		return (posts == null) ? 0 : posts.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Passing the parent with attachToRoot false gives the row the parent's layout params
		// while leaving it to RecyclerView to add the view.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.p_row_cards, viewGroup, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int currentPositionNo) {

		// The post and its position are captured here for every listener below, so a later tap
		// uses these values, not the row's position at the time of the tap.
		final Cards postObj = posts.get(currentPositionNo);

		// Process card info

		viewHolder.cardImageThumbHold.setImageURI(Uri
				.parse(postObj.thumbImageUrl));
		// Tapping the thumbnail hands the full image object and the title to MainActivity to show
		// enlarged.
		viewHolder.cardImageThumbHold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.setEnlargedImage(postObj.parseImage, postObj.title);
			}
		});

		viewHolder.cardTitleHold.setText(postObj.title);
		viewHolder.cardPriceHold.setText(postObj.price);
		// The holder keeps the post's own tag list; in this class only the tag layout below reads
		// it.
		viewHolder.tagListHold = postObj.tagList;

		// A single space in postcode marks a post with no postcode: postcode " " with locality
		// "Leeds" shows "Leeds", while postcode "LS1" shows "LS1".
		if (postObj.postcode.equalsIgnoreCase(" ")) {
			viewHolder.cardPostcodeHold.setText(postObj.locality);
		} else {
			viewHolder.cardPostcodeHold.setText(postObj.postcode);
		}

		// Outside the chats tab the card shows the plain title. In the chats tab the other party's
		// alias is prefixed, chosen by comparing the seller alias with the current user's alias:
		// with seller "s1", buyer "b2" and current alias "s1" the title reads "b2 | Bike" and
		// notifySeller drives the icon; otherwise it reads "s1 | Bike" with notifyBuyer. If either
		// alias is empty the plain title is kept and the notify icon is left as it was.
		if (!MainActivity.tabChatsButton.isActivated()) {
			viewHolder.cardTitleHold.setText(postObj.title);
		} else {
			if (!postObj.sellerAlias.equals("")
					&& !postObj.buyerAlias.equals("")) {
				if (postObj.sellerAlias.equals(MainActivity.currentUserAlias)) {
					viewHolder.cardTitleHold.setText(postObj.buyerAlias + " | "
							+ postObj.title);
					if (postObj.notifySeller) {
						viewHolder.cardNotifyIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.cardNotifyIcon.setVisibility(View.GONE);
					}
				} else {
					viewHolder.cardTitleHold.setText(postObj.sellerAlias + " | "
							+ postObj.title);
					if (postObj.notifyBuyer) {
						viewHolder.cardNotifyIcon.setVisibility(View.VISIBLE);
					} else {
						viewHolder.cardNotifyIcon.setVisibility(View.GONE);
					}
				}
			} else {
				viewHolder.cardTitleHold.setText(postObj.title);
			}
			// Chat cards show no tags, so all four slots are hidden; tag texts and tag listeners
			// are only set outside the chats tab.
			viewHolder.cardTagHold1.setVisibility(View.GONE);
			viewHolder.cardTagHold2.setVisibility(View.GONE);
			viewHolder.cardTagHold3.setVisibility(View.GONE);
			viewHolder.cardTagHold4.setVisibility(View.GONE);
		}

		// Each slot searches with its own text at tap time, so a slot reused for another post
		// searches that post's tag.
		if (!MainActivity.tabChatsButton.isActivated()) {

			viewHolder.cardTagHold1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTagSearch(viewHolder.cardTagHold1);
				}
			});

			viewHolder.cardTagHold2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTagSearch(viewHolder.cardTagHold2);
				}
			});

			viewHolder.cardTagHold3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTagSearch(viewHolder.cardTagHold3);
				}
			});

			viewHolder.cardTagHold4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTagSearch(viewHolder.cardTagHold4);
				}
			});

			// Two or fewer tags use slots 1 and 3 and skip slot 2: tags ["bike","red"] put "bike"
			// in slot 1 and "red" in slot 3, with slots 2 and 4 hidden, and a single tag shows
			// slot 1 only.
			if (viewHolder.tagListHold.size() <= 2) {
				// A recycled row may still show an earlier post's tags, and an empty list sets none
				viewHolder.cardTagHold1.setVisibility(View.GONE);
				viewHolder.cardTagHold2.setVisibility(View.GONE);
				viewHolder.cardTagHold3.setVisibility(View.GONE);
				viewHolder.cardTagHold4.setVisibility(View.GONE);
				for (int t = 0; t < viewHolder.tagListHold.size(); t++) {
					switch (t) {
						case 0:
							viewHolder.cardTagHold1
									.setText(viewHolder.tagListHold.get(t));
							viewHolder.cardTagHold1.setVisibility(View.VISIBLE);
							viewHolder.cardTagHold2.setVisibility(View.GONE);
							viewHolder.cardTagHold3.setVisibility(View.GONE);
							viewHolder.cardTagHold4.setVisibility(View.GONE);
							break;
						case 1:
							viewHolder.cardTagHold3
									.setText(viewHolder.tagListHold.get(t));
							viewHolder.cardTagHold3.setVisibility(View.VISIBLE);
							viewHolder.cardTagHold2.setVisibility(View.GONE);
							viewHolder.cardTagHold4.setVisibility(View.GONE);
							break;
					}
				}
			} else {
				// Three or more tags fill the slots in order. Case 0 always runs here and hides
				// slots 2 to 4, and each later case shows its own slot, so ["a","b","c"] shows
				// slots 1 to 3 with slot 4 hidden. Tags after the fourth have no case and are not
				// shown.
				for (int t = 0; t < viewHolder.tagListHold.size(); t++) {
					switch (t) {
						case 0:
							viewHolder.cardTagHold1
									.setText(viewHolder.tagListHold.get(t));
							viewHolder.cardTagHold1.setVisibility(View.VISIBLE);
							viewHolder.cardTagHold2.setVisibility(View.GONE);
							viewHolder.cardTagHold3.setVisibility(View.GONE);
							viewHolder.cardTagHold4.setVisibility(View.GONE);
							break;
						case 1:
							viewHolder.cardTagHold2
									.setText(viewHolder.tagListHold.get(t));
							viewHolder.cardTagHold2.setVisibility(View.VISIBLE);
							viewHolder.cardTagHold3.setVisibility(View.GONE);
							viewHolder.cardTagHold4.setVisibility(View.GONE);
							break;
						case 2:
							viewHolder.cardTagHold3
									.setText(viewHolder.tagListHold.get(t));
							viewHolder.cardTagHold3.setVisibility(View.VISIBLE);
							viewHolder.cardTagHold4.setVisibility(View.GONE);
							break;
						case 3:
							viewHolder.cardTagHold4
									.setText(viewHolder.tagListHold.get(t));
							viewHolder.cardTagHold4.setVisibility(View.VISIBLE);
							break;
					}
				}
			}
		}

		// Card Menu - Share, Report, Delete //

		viewHolder.cardButtonContextMenu
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// The menu is built on each tap from the tab state at that moment, not at
						// bind time: the chats tab gets the longer menu, the favourites tab with
						// category 1 gets the own-posts menu, and any other view gets the basic
						// menu.
						PopupMenu popupCategoryMenu = new PopupMenu(mContext,
								viewHolder.cardButtonContextMenu);

						if (MainActivity.tabChatsButton.isActivated()) {
							popupCategoryMenu.getMenuInflater().inflate(
									R.menu.p_card_menu_more,
									popupCategoryMenu.getMenu());
						} else {
							if (MainActivity.tabFavouritesButton.isActivated()
									&& MainActivity.categoryFavourites == 1) {
								popupCategoryMenu.getMenuInflater().inflate(
										R.menu.p_card_menu_my_posts,
										popupCategoryMenu.getMenu());
							} else {
								popupCategoryMenu.getMenuInflater().inflate(
										R.menu.p_card_menu,
										popupCategoryMenu.getMenu());
							}
						}

						popupCategoryMenu
								.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem item) {

										// Items are told apart by their displayed title, compared
										// with string resources, so an item is handled only while
										// its title equals the matching resource text.
										if (item.getTitle()
												.toString()
												.equals(mContext.getResources()
														.getString(
																R.string.cardContextReportStrRes))) {
											MainActivity.reportUser(mContext,
													postObj.postIDPost);
										} else if (item.getTitle()
												.toString()
												.equals(mContext.getResources()
														.getString(
																R.string.cardContextShareStrRes))) {
											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND);
											sendIntent
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											sendIntent.setType("text/plain");

											// Joins tags with ", " and no trailing separator:
											// ["Red","Road"] gives "Red, Road", which is
											// lowercased below to "red, road"; an empty list gives
											// an empty string.
											String tagStr = "";
											for (int t = 0; t < postObj.tagList
													.size(); t++) {
												tagStr = tagStr + postObj.tagList.get(t);
												if (t != postObj.tagList.size() - 1) {
													tagStr = tagStr + ", ";
												}
											}

											sendIntent
													.putExtra(
															Intent.EXTRA_TITLE,
															"TIIK - "
																	+ postObj.title
																	+ " | "
																	+ postObj.price);
											sendIntent
													.putExtra(
															Intent.EXTRA_SUBJECT,
															"TIIK - "
																	+ postObj.title
																	+ " | "
																	+ postObj.price);

											// With title "Bike", price "50", locality "Leeds" and
											// postcode " ", the text starts "Bike (red, road) on
											// sale for 50 near Leeds." followed by the app pitch
											// and the store link; a real postcode is placed after
											// the locality, before the full stop.
											String shareStr = postObj.title
													+ " ("
													+ tagStr.toLowerCase()
													+ ") on sale for "
													+ postObj.price
													+ " near "
													+ postObj.locality;

											if (!postObj.postcode
													.equalsIgnoreCase(" ")) {
												shareStr = shareStr + " "
														+ postObj.postcode;
											}

											shareStr = shareStr
													+ ". Find out what people are selling near you with the TIIK app on Android. "
													+ appLinkStr;

											sendIntent.putExtra(
													Intent.EXTRA_TEXT, shareStr);
											mContext.startActivity(Intent
													.createChooser(
															sendIntent,
															"Where would you like to Share?"));

										} else if (item.getTitle()
												.toString()
												.equals(mContext.getResources()
														.getString(
																R.string.cardContextDeleteStrRes))) {
											// In the chats tab the delete item passes code 10, the
											// owner id and the chat id to snackBarMethod; in the
											// favourites tab with category 1 it passes code 31
											// with empty ids; in any other view it does nothing.
											if (MainActivity.tabChatsButton
													.isActivated()) {
												MainActivity
														.snackBarMethod(
																postObj.title,
																postObj.postIDPost,
																postObj.userIDPost,
																viewHolder.cardButtonContextMenu,
																currentPositionNo,
																10,
																postObj.chatIDPost);
											} else {
												if (MainActivity.tabFavouritesButton
														.isActivated()
														&& MainActivity.categoryFavourites == 1) {
													MainActivity
															.snackBarMethod(
																	postObj.title,
																	postObj.postIDPost,
																	"",
																	viewHolder.cardButtonContextMenu,
																	currentPositionNo,
																	31,
																	"");
												}
											}
										}
										// Every item click is reported as handled, including a
										// delete that did nothing.
										return true;
									}
								});
						popupCategoryMenu.show();
					}
				});

		// Card Edit Button

		if (currentUserId.equals(postObj.userIDPost)) {
			viewHolder.cardButtonChat.setClickable(false);
			viewHolder.cardButtonChat.setVisibility(View.GONE);

			viewHolder.cardButtonFavourite.setClickable(false);
			viewHolder.cardButtonFavourite.setVisibility(View.GONE);

			viewHolder.cardButtonEdit.setClickable(true);
			viewHolder.cardButtonEdit.setVisibility(View.VISIBLE);

		}

		if (!currentUserId.equals(postObj.userIDPost)) {
			viewHolder.cardButtonChat.setClickable(true);
			viewHolder.cardButtonChat.setVisibility(View.VISIBLE);

			viewHolder.cardButtonFavourite.setClickable(true);
			viewHolder.cardButtonFavourite.setVisibility(View.VISIBLE);

			viewHolder.cardButtonEdit.setClickable(false);
			viewHolder.cardButtonEdit.setVisibility(View.GONE);
		}

		// Card Chat Button

		if (MainActivity.tabChatsButton.isActivated()) {
			viewHolder.cardButtonChat.setClickable(true);
			viewHolder.cardButtonChat.setVisibility(View.VISIBLE);

			viewHolder.cardButtonFavourite.setClickable(false);
			viewHolder.cardButtonFavourite.setVisibility(View.GONE);

			viewHolder.cardButtonEdit.setClickable(false);
			viewHolder.cardButtonEdit.setVisibility(View.GONE);
		}

		// The filled chat icon means the post id is in MainActivity.chatPostIdArr. The relative
		// timestamp can only show for such cards in the chats tab, and only when a last message
		// date is known; cards without a known chat hide it.
		foundChatBoolShow = false;
		for (int c = 0; c < MainActivity.chatPostIdArr.size(); c++) {
			if (MainActivity.chatPostIdArr.get(c).matches(postObj.postIDPost)) {
				foundChatBoolShow = true;
				break;
			}
		}

		if (!foundChatBoolShow) {
			viewHolder.cardButtonChat.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.ic_messenger_outline_black_18dp));
			viewHolder.cardButtonChat.setColorFilter(mContext.getResources()
					.getColor(R.color.tiik_action));
			viewHolder.cardLastMessageTimestampHold
					.setVisibility(View.GONE);
		} else if (foundChatBoolShow) {
			viewHolder.cardButtonChat.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.ic_messenger_black_18dp));
			viewHolder.cardButtonChat.setColorFilter(mContext.getResources()
					.getColor(R.color.tiik_action));
			if (MainActivity.tabChatsButton.isActivated()) {
				if (postObj.lastMessageDate != null) {
					viewHolder.cardLastMessageTimestampHold.setReferenceTime(postObj.lastMessageDate.getTime());
					viewHolder.cardLastMessageTimestampHold
							.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.cardLastMessageTimestampHold
						.setVisibility(View.GONE);
			}
		}

		viewHolder.cardButtonChat
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						int c;
						// An empty chatIDPost means the card has no known conversation, so a tap
						// looks up or creates one; any other value opens that conversation
						// directly.
						foundChatBoolClick = false;

						if (!postObj.chatIDPost.matches("")) {
							foundChatBoolClick = true; // Conversation found, open ChatActivity.java
						}

						if (!foundChatBoolClick) {
							viewHolder.cardButtonChat
									.setImageDrawable(mContext.getResources()
											.getDrawable(R.drawable.ic_messenger_black_18dp));
							viewHolder.cardButtonChat.setColorFilter(mContext
									.getResources().getColor(R.color.tiik_action));
							// The button is disabled until the save answers, so repeated taps
							// cannot start more lookups or saves. It is re-enabled when the
							// save succeeds, or when the lookup or the save fails.
							viewHolder.cardButtonChat.setClickable(false);

							// Looks for a Chats row for this post with the post owner as seller
							// and the current user as buyer, so a repeated tap reuses that row
							// instead of creating another.
							findChatQuery = ParseQuery.getQuery("Chats");
							findChatQuery.whereEqualTo("postId",
									ParseObject.createWithoutData("Posts",
											postObj.postIDPost));
							findChatQuery.whereEqualTo("seller", ParseObject
									.createWithoutData("_User",
											postObj.userIDPost));
							findChatQuery.whereEqualTo("buyer", ParseObject
									.createWithoutData("_User", currentUserId));
							findChatQuery.cancel();
							// This card's own query, for the search again after its save
							final ParseQuery<ParseObject> cardChatQuery = findChatQuery;

							findChatQuery
									.findInBackground(new FindCallback<ParseObject>() {
										public void done(
												List<ParseObject> ChatCheckObject,
												ParseException e) {
											if (e == null) {
												if (ChatCheckObject.size() != 0) {
													// A found row is referenced by its id alone, so the
													// save below writes these fields onto it; otherwise
													// a new Chats row is created.
													addChatObject = ParseObject.createWithoutData(
															"Chats",
															ChatCheckObject
																	.get(0)
																	.getObjectId());
												} else {
													addChatObject = new ParseObject(
															"Chats");
												}

												// Anyone can read the chat, and only the current
												// user and the post owner get write access.
												ParseACL pACLChat = new ParseACL();
												pACLChat.setPublicReadAccess(true);
												pACLChat.setWriteAccess(
														ParseUser
																.getCurrentUser(),
														true);
												pACLChat.setWriteAccess(
														postObj.userIDPost,
														true);

												addChatObject.setACL(pACLChat);
												addChatObject
														.put("postId",
																ParseObject.createWithoutData(
																		"Posts",
																		postObj.postIDPost));
												addChatObject
														.put("seller",
																ParseObject.createWithoutData("_User", postObj.userIDPost));
												addChatObject
														.put("buyer",
																ParseObject.createWithoutData("_User", currentUserId));
												// Each save stamps manualUpdatedAt with the tap time
												// and sets show_buyer to true, so a chat whose
												// show_buyer flag was cleared by deleteChatFromParse
												// is shown to the buyer again.
												addChatObject.put("manualUpdatedAt",
														new Date(System
																.currentTimeMillis()));
												addChatObject.put("show_buyer", true);

												addChatObject.saveInBackground(new SaveCallback() {
													public void done(ParseException e) {
														if (e == null) {
															// Adding the post here, after a successful save, is
															// what makes the next bind draw the filled chat
															// icon.
															MainActivity.chatPostIdArr
																	.add(postObj.postIDPost);
															viewHolder.cardButtonChat
																	.setClickable(true);

															cardChatQuery.cancel();
															// The repeated query returns the saved row; its
															// object id is added to chatIdArr and opened with
															// the post owner as seller and the current user as
															// buyer. An error or an empty result opens nothing.
															cardChatQuery.findInBackground(new FindCallback<ParseObject>() {
																public void done(List<ParseObject> chatCheckObjects, ParseException e) {
																	if (e == null) {
																		if (chatCheckObjects.size() != 0) {
																			MainActivity.chatIdArr
																					.add(chatCheckObjects.get(0).getObjectId());
																			openConversation(
																					chatCheckObjects
																							.get(0)
																							.getObjectId(),
																					postObj.postIDPost,
																					postObj.userIDPost,
																					currentUserId,
																					postObj.thumbImageUrl,
																					postObj.title,
																					viewHolder.cardTitleHold.getText().toString(),
																					postObj.price,
																					postObj.tagList);
																		}
																	}
																}
															});
														} else {
															// A failed save restores the outline icon and
															// re-enables the button, leaving chatPostIdArr
															// unchanged.
															viewHolder.cardButtonChat.setImageDrawable(mContext.getResources()
																	.getDrawable(R.drawable.ic_messenger_outline_black_18dp));
															viewHolder.cardButtonChat.setClickable(true);
														}
													}
												});
											} else {
												// No chat was found or saved: the button shows no chat and can be tapped again
												viewHolder.cardButtonChat.setImageDrawable(mContext.getResources()
														.getDrawable(R.drawable.ic_messenger_outline_black_18dp));
												viewHolder.cardButtonChat.setClickable(true);
											}
										}
									});

						} else if (foundChatBoolClick) {

							// Conversation already exists, get chat ID and go
							// to chat activity

							for (c = 0; c < MainActivity.chatIdArr.size(); c++) {
								if (MainActivity.chatIdArr.get(c).matches(postObj.chatIDPost)) {
									posCHAT = c;
									break;
								}
							}

							// When the current user is the stored seller, the buyer comes from
							// chatBuyerArr; otherwise the stored seller is used and the current
							// user is the buyer.
							if (MainActivity.chatSellerArr.get(posCHAT).equals(currentUserId)) {
								openConversation(
										postObj.chatIDPost,
										postObj.postIDPost,
										currentUserId,
										MainActivity.chatBuyerArr.get(posCHAT),
										postObj.thumbImageUrl,
										postObj.title,
										viewHolder.cardTitleHold.getText().toString(), postObj.price,
										postObj.tagList);
							} else {
								openConversation(
										postObj.chatIDPost,
										postObj.postIDPost,
										MainActivity.chatSellerArr.get(posCHAT),
										currentUserId,
										postObj.thumbImageUrl,
										postObj.title,
										viewHolder.cardTitleHold.getText().toString(), postObj.price,
										postObj.tagList);
							}
						}
					}
				});

		// Card Favourite Button

		foundFavouriteBoolShow = false;
		// The heart is drawn filled when the post id is in favouritePostIdArr and as an outline
		// otherwise.
		for (int b = 0; b < MainActivity.favouritePostIdArr.size(); b++) {
			if (MainActivity.favouritePostIdArr.get(b).equals(postObj.postIDPost)) {
				foundFavouriteBoolShow = true;
				break;
			}
		}

		if (!foundFavouriteBoolShow) {
			viewHolder.cardButtonFavourite.setImageDrawable(mContext
					.getResources().getDrawable(
							R.drawable.ic_favorite_outline_black_18dp));
			viewHolder.cardButtonFavourite.setColorFilter(mContext.getResources()
					.getColor(R.color.tiik_action));
		} else if (foundFavouriteBoolShow) {
			viewHolder.cardButtonFavourite.setImageDrawable(mContext
					.getResources().getDrawable(
							R.drawable.ic_favorite_black_18dp));
			viewHolder.cardButtonFavourite.setColorFilter(mContext.getResources()
					.getColor(R.color.tiik_action));
		}

		viewHolder.cardButtonFavourite
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						int b;
						foundFavouriteBoolClick = false;

						// The tap checks the same list again at tap time, so it adds a favourite
						// when the id is absent and removes it when present.
						for (b = 0; b < MainActivity.favouritePostIdArr.size(); b++) {
							if (MainActivity.favouritePostIdArr.get(b).equals(
									postObj.postIDPost)) {
								foundFavouriteBoolClick = true;
								break;
							}
						}

						if (!foundFavouriteBoolClick) {
							viewHolder.cardButtonFavourite
									.setImageDrawable(mContext
											.getResources()
											.getDrawable(
													R.drawable.ic_favorite_black_18dp));
							viewHolder.cardButtonFavourite
									.setColorFilter(mContext.getResources()
											.getColor(R.color.tiik_action));
							// The button is disabled while the save is pending and is re-enabled
							// once it answers.
							viewHolder.cardButtonFavourite.setClickable(false);

							addFavouriteObject = new ParseObject("Favourites");

							// The new row uses MainActivity's shared ACL and links the post and
							// the current user by id.
							addFavouriteObject.setACL(MainActivity.pACL);

							addFavouriteObject.put("postId", ParseObject
									.createWithoutData("Posts",
											postObj.postIDPost));
							addFavouriteObject.put("userId", ParseObject
									.createWithoutData("_User", currentUserId));

							addFavouriteObject
									.saveInBackground(new SaveCallback() {
										public void done(ParseException e) {
											// Adding the id only after a successful save lets the
											// next bind and the next tap treat the post as a
											// favourite.
											if (e == null) {
												MainActivity.favouritePostIdArr
														.add(postObj.postIDPost);
												viewHolder.cardButtonFavourite
														.setClickable(true);
											} else {
												// Not saved: the heart shows the post as not a favourite again
												viewHolder.cardButtonFavourite.setImageDrawable(mContext.getResources()
														.getDrawable(R.drawable.ic_favorite_outline_black_18dp));
												viewHolder.cardButtonFavourite.setClickable(true);
											}
										}
									});

						} else if (foundFavouriteBoolClick) {
							viewHolder.cardButtonFavourite
									.setImageDrawable(mContext
											.getResources()
											.getDrawable(
													R.drawable.ic_favorite_outline_black_18dp));
							viewHolder.cardButtonFavourite
									.setColorFilter(mContext.getResources()
											.getColor(R.color.tiik_action));

							// In the favourites tab with category 2, removal goes through
							// snackBarMethod with code 32; elsewhere the row is deleted at once.
							// In both cases the outline heart has already been drawn before the
							// server answers.
							if (MainActivity.tabFavouritesButton.isActivated()
									&& MainActivity.categoryFavourites == 2) {
								MainActivity
										.snackBarMethod(
												postObj.title,
												postObj.postIDPost,
												"",
												viewHolder.cardButtonFavourite,
												currentPositionNo, 32, "");
							} else {
								deleteFavouriteFromParse(viewHolder.cardButtonFavourite,
										postObj.postIDPost);
							}

						}

						if (currentUserId.equals(postObj.userIDPost)) {
							Toast.makeText(v.getContext(),
									"Cant favourite own post!",
									Toast.LENGTH_LONG).show();
						}
					}
				});

		// Card Edit Button

		viewHolder.cardButtonEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The edit button is visible only on the current user's own posts outside the
				// chats tab.
				editPost(postObj.postIDPost);
			}
		});

	}

	/**
	 * Starts AddActivity with POST_ID set, using the stored context.
	 */
	public void editPost(String post) {

		Intent intentEdit = new Intent(mContext, AddActivity.class);
		intentEdit.putExtra("POST_ID", post);
		mContext.startActivity(intentEdit);
	}

	/**
	 * Hides the chat for one side instead of deleting the row: when uId equals the current user's
	 * id, show_seller is cleared, otherwise show_buyer. The button is disabled first and
	 * re-enabled in the success branch, where the post also leaves chatPostIdArr and tab 1 is
	 * refreshed.
	 */
	public static void deleteChatFromParse(final ImageButton but, final String pId, String cId, String uId) {

		but.setClickable(false);

		deleteChatObject = ParseObject.createWithoutData("Chats", cId);
		if (uId.equals(currentUserId)) {
			deleteChatObject.put("show_seller", false);
		}
		else {
			deleteChatObject.put("show_buyer", false);
		}

		deleteChatObject.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					but.setClickable(true);
					MainActivity.chatPostIdArr.remove(pId);
					MainActivity.refreshTab(1);
				}
			}
		});
	}

	/**
	 * Deletes the post and, through a separate background query, each Chats row that points at it;
	 * the two requests run independently, so either may finish first. After a successful post
	 * delete the id leaves myPostPostIdArr and tab 3 is refreshed.
	 */
	public static void deleteMyPostFromParse(final ImageButton but, final String pId) {

		but.setClickable(false);
		ParseObject deletePostObject = ParseObject.createWithoutData("Posts", pId);
		deletePostObject.deleteInBackground(new DeleteCallback() {
			public void done(ParseException e) {
				if (e == null) {
					but.setClickable(true);
					MainActivity.myPostPostIdArr.remove(pId);
					MainActivity.refreshTab(3);
				}
			}
		});


		deletePostChatsQuery = ParseQuery.getQuery("Chats");
		deletePostChatsQuery.whereEqualTo("postId", ParseObject.createWithoutData("Posts", pId));
		deletePostChatsQuery.cancel();

		deletePostChatsQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> postChatObj, ParseException e) {
				if (e == null) {
					if (postChatObj.size() != 0) {
						for (int d = 0; d < postChatObj.size(); d++) {
							postChatObj.get(d).deleteInBackground();
						}
					}
				}
			}
		});
	}

	/**
	 * Finds the current user's Favourites row for the post and deletes the first match; only after
	 * that delete succeeds is the button re-enabled, the id removed from favouritePostIdArr and
	 * tab 3 refreshed. With no match, nothing further runs.
	 */
	public static void deleteFavouriteFromParse(final ImageButton but, final String pId) {

		but.setClickable(false);
		deleteFavouriteButtonQuery = ParseQuery.getQuery("Favourites");
		deleteFavouriteButtonQuery.whereEqualTo("postId", ParseObject.createWithoutData("Posts", pId));
		deleteFavouriteButtonQuery.whereEqualTo("userId", ParseObject.createWithoutData("_User", currentUserId));
		deleteFavouriteButtonQuery.cancel();

		deleteFavouriteButtonQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> favObject, ParseException e) {
				if (e == null) {
					if (favObject.size() != 0) {
						favObject.get(0).deleteInBackground(new DeleteCallback() {
							public void done(ParseException e) {
								if (e == null) {
									but.setClickable(true);
									MainActivity.favouritePostIdArr.remove(pId);
									MainActivity.refreshTab(3);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Packs the chat id, post id, both user ids and the card's display data into ChatActivity
	 * extras; the tags are copied into an ArrayList because putStringArrayListExtra takes that
	 * type. Static, so it starts the activity from the newest adapter's context.
	 */
	public static void openConversation(String cId, String pId, String seller, String buyer, String imageThumbUrl, String cardTitle, String cardTitleAlias, String cardPrice, List<String> cardTags) {

		Intent intentChat = new Intent(mContext, ChatActivity.class);
		intentChat.putExtra("CHAT_ID", cId);
		intentChat.putExtra("POST_ID", pId);
		intentChat.putExtra("SELLER_ID", seller);
		intentChat.putExtra("BUYER_ID", buyer);
		intentChat.putExtra("THUMB_URL", imageThumbUrl);
		intentChat.putExtra("CARD_TITLE", cardTitle);
		intentChat.putExtra("CARD_TITLE_ALIAS", cardTitleAlias);
		intentChat.putExtra("CARD_PRICE", cardPrice);
		intentChat.putStringArrayListExtra("CARD_TAGS", new ArrayList<String>(cardTags));

		mContext.startActivity(intentChat);
	}

	/**
	 * Turns a tapped tag into a search: the field text is cleared, the tag text becomes both the
	 * hint and searchTermStr, inTagSearchBool is set, and then MainActivity.switchTabGetPosts runs
	 * with those values in place.
	 */
	public void getTagSearch(TextView tagButton) {
		vibrator.vibrate(vibrateDuration);
		MainActivity.searchButton.setText("");
		MainActivity.searchButton.setHint(tagButton.getText().toString());
		MainActivity.searchButton.setCursorVisible(false);
		MainActivity.inTagSearchBool = true;
		MainActivity.searchTermStr = tagButton.getText().toString();
		MainActivity.switchTabGetPosts();
	}

	/**
	 * Holds the row's views, looked up once per inflated row and reused across binds; tagListHold
	 * is replaced at each bind with the bound post's tags.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ImageButton cardButtonChat, cardButtonFavourite, cardButtonEdit,
				cardButtonContextMenu;
		SimpleDraweeView cardImageThumbHold;
		TextView cardTitleHold, cardPriceHold, cardPostcodeHold,
				cardTagHold1, cardTagHold2, cardTagHold3, cardTagHold4;
		RelativeTimeTextView cardLastMessageTimestampHold;
		ImageView cardNotifyIcon;
		List<String> tagListHold;

		public ViewHolder(View itemView) {
			super(itemView);

			cardImageThumbHold = (SimpleDraweeView) itemView.findViewById(R.id.imageParseThumb);
			cardTitleHold = (TextView) itemView.findViewById(R.id.txtTitle);
			cardPriceHold = (TextView) itemView.findViewById(R.id.txtPrice);
			cardLastMessageTimestampHold = (RelativeTimeTextView) itemView.findViewById(R.id.txtCardTimestamp);
			cardPostcodeHold = (TextView) itemView.findViewById(R.id.cardPostcode);
			cardNotifyIcon = (ImageView) itemView.findViewById(R.id.chatNotification);
			cardTagHold1 = (TextView) itemView.findViewById(R.id.txtHashtags1);
			cardTagHold2 = (TextView) itemView.findViewById(R.id.txtHashtags2);
			cardTagHold3 = (TextView) itemView.findViewById(R.id.txtHashtags3);
			cardTagHold4 = (TextView) itemView.findViewById(R.id.txtHashtags4);
			cardButtonChat = (ImageButton) itemView.findViewById(R.id.buttonChat);
			cardButtonFavourite = (ImageButton) itemView.findViewById(R.id.buttonFavourite);
			cardButtonEdit = (ImageButton) itemView.findViewById(R.id.buttonEdit);
			cardButtonContextMenu = (ImageButton) itemView.findViewById(R.id.cardContextMenu);
		}
	}

}
