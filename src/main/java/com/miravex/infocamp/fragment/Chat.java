/*
 * Shows one Firebase channel as a message thread and lets the signed-in user send text or a photo
 * to it. onCreate picks the channel id, signs in anonymously, marks the channel as support, writes
 * this user's status and reads the member list. onCreateView builds the list and input and
 * attaches listeners that feed each stored message into the adapter. Sending writes the message
 * both as the channel's last message and as a new child; once it is stored, OneSignal pushes it to
 * the other members. senderId, the OneSignal user id, is both this user's member key and the
 * adapter's id for its own messages.
 */
package com.miravex.infocamp.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.open.mooc.component.imageviewe.ImageViewer;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.onesignal.OneSignal;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.holders.messages.CustomIncomingImageMessageViewHolder;
import com.miravex.infocamp.holders.messages.CustomIncomingTextMessageViewHolder;
import com.miravex.infocamp.holders.messages.CustomOutcomingImageMessageViewHolder;
import com.miravex.infocamp.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.miravex.infocamp.model.Message;
import com.miravex.infocamp.utils.Global;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Chat extends FragmentBase implements
		MessagesListAdapter.OnLoadMoreListener,
		MessagesListAdapter.SelectionListener {
	protected ImageLoader imageLoader;
	protected MessagesListAdapter<Message> adapter;
	public MessagesList messagesList;
	/**
	 * Channel key under channels/. It stays null when neither the arguments nor getData supply
	 * one; onCreate then sets up nothing, and onCreateView returns a bare layout.
	 */
	public String chatId = null;
	private MessageInput messageInput;
	private static int messagesPerPage = 30;
	public FirebaseDatabase mDatabase;
	/**
	 * Points at channels/<chatId>/messages. Its parent is the channel node, which holds users,
	 * lastMessage and type.
	 */
	private DatabaseReference mChatRef;
	/**
	 * Root of the storage bucket; uploaded photos go under <senderId>/<millis>.jpg.
	 */
	private StorageReference mStorageRef;
	/**
	 * Member keys from the single read in onCreate; sendNotification uses them as OneSignal player
	 * ids.
	 */
	private List<String> chatUsers = new ArrayList<>();
	/**
	 * Replaced in onCreate by the OneSignal user id. It keys this user under the channel's users,
	 * and the adapter uses it to tell this user's messages apart.
	 */
	private String senderId = "0";
	/**
	 * One request code serves both camera capture and gallery pick, so onActivityResult handles
	 * both results in a single branch.
	 */
	private static int SELECT_PHOTO = 111;
	private String messagesLastKey = null;
	// Where the camera writes the photo that it takes for an attachment.
	private Uri cameraUri;
	// Removed in onDestroy (the members) and onDestroyView (the messages, added with each view), so
	// that no change to the channel reaches a closed screen or an old view.
	private ValueEventListener usersListener, messagesListener;
	private ChildEventListener childListener;
	/**
	 * The id becomes chatId in onCreate, and sendNotification copies the title into the push data.
	 */
	public static Chat newInstance(String id, String title) {
		Chat pane = new Chat();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("title", title);
		pane.setArguments(bundle);
		return pane;
	}

	/**
	 * The support channel's key is the current user's own id, so each user gets one support
	 * channel.
	 */
	public static Chat support() {
		Chat pane = new Chat();
		Bundle bundle = new Bundle();
		bundle.putString("id", Global.getUser().getId());
		bundle.putString("title", "Support");
		pane.setArguments(bundle);
		return pane;
	}

	/**
	 * setValue replaces the whole entry under the channel's users, so every call writes all three
	 * fields. lastSeen is in seconds: 12345678 ms gives 12345. It needs mChatRef, so it only works
	 * after onCreate has found a chatId.
	 */
	private void updateUserStatus(boolean typing) {
		Map<String, Object> user = new HashMap<>();
		user.put("name", Global.getUser().getFullName());
		user.put("lastSeen", (System.currentTimeMillis() / 1000));
		user.put("typing", typing);
		mChatRef.getParent().child("users").child(senderId).setValue(user);
	}

	/**
	 * Same payload as sendMessage, with the fixed text "[Attachment]" and the uploaded file's URL.
	 * Input stays disabled until the push completes, whether or not it succeeds; the members are
	 * notified only of a stored message.
	 */
	private void sendFile(String fileURL) {
		messageInput.setEnabled(false);
		Map<String, Object> lastMessage = new HashMap<>();
		lastMessage.put("senderId", senderId);
		lastMessage.put("senderName", Global.getUser().uname);
		lastMessage.put("text", "[Attachment]");
		lastMessage.put("fileURL", fileURL);
		lastMessage.put("createdAt", (System.currentTimeMillis() / 1000));

		// The channel's lastMessage is set at once, separately from the push below, which alone
		// gets the completion handling.
		mChatRef.getParent().child("lastMessage").setValue(lastMessage);
		mChatRef.push().setValue(lastMessage, new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				messageInput.setEnabled(true);
				if (databaseError != null) {
					System.out.println("Data could not be saved " + databaseError.getMessage());
				} else {
					sendNotification("[Attachment]");
				}
			}
		});
	}

	/**
	 * The message map goes both to the channel's lastMessage and to a new push-keyed child under
	 * messages, and push keys sort by time. fileURL is null because this is a text-only message.
	 */
	private void sendMessage(final String text) {
		messageInput.setEnabled(false);
		Map<String, Object> lastMessage = new HashMap<>();
		lastMessage.put("senderId", senderId);
		lastMessage.put("senderName", Global.getUser().uname);
		lastMessage.put("text", text);
		lastMessage.put("fileURL", null);
		lastMessage.put("createdAt", (System.currentTimeMillis() / 1000));

		mChatRef.getParent().child("lastMessage").setValue(lastMessage);
		mChatRef.push().setValue(lastMessage, new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
				// Input is re-enabled on success or failure so the user can send again; the
				// notification goes out only once the message is stored.
				messageInput.setEnabled(true);
				if (databaseError != null) {
					System.out.println("Data could not be saved " + databaseError.getMessage());
				} else {
					sendNotification(text);
				}
			}
		});
	}

	/**
	 * Builds the OneSignal request as a map and turns it into JSON through App.getAPI(). The text
	 * is the body and the sender's full name is the heading.
	 */
	private void sendNotification(String text) {
		// remove changes the shared list itself, so later sends skip the sender too. With members
		// {A, me}, only A is notified; if no one is left, nothing is posted.
		chatUsers.remove(senderId);
		if (chatUsers.size() == 0) return;
		Map<String, String> contents = new HashMap<>();
		contents.put("en", text);
		Map<String, String> headings = new HashMap<>();
		headings.put("en", Global.getUser().getFullName());
		Map<String, Object> post = new HashMap<>();
		post.put("contents", contents);
		post.put("headings", headings);
		post.put("ttl", 300); // 5 min
		// data
		Map<String, Object> data = new HashMap<>();
		// Both title fields carry the screen's title, from the arguments: this runs when the
		// message is stored, possibly after the user has left the screen. The receiving side reads
		// m_viewController and m_data.chatId to open this channel.
		data.put("m_title_ar", getArguments().getString("title"));
		data.put("m_title_en", getArguments().getString("title"));
		data.put("m_viewController", "ChatViewController");
		Map<String, String> roomData = new HashMap<>();
		roomData.put("chatId", chatId);
		data.put("m_data", roomData);
		post.put("data", data);
		// OneSignal targets members by their player ids, which are the same keys stored under the
		// channel's users.
		post.put("include_player_ids", chatUsers);

		String json = App.getAPI().toJson(post);
		OneSignal.postNotification(json, new OneSignal.PostNotificationResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
			}

			@Override
			public void onFailure(JSONObject response) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Global.REQUEST_LOGIN && resultCode == RESULT_OK) {

		} else if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
			try {
				// A picked image comes as the result's data; a photo taken with the camera is in
				// cameraUri, where the camera was asked to write it.
				Uri selectedImageUri = data != null && data.getData() != null ? data.getData() : cameraUri;
				// When the Uri can't be opened, openInputStream throws FileNotFoundException;
				// nothing is uploaded and only the stack trace is printed.
				InputStream imageStream = getActivity().getContentResolver().openInputStream(selectedImageUri);
				// The millisecond name keeps each upload distinct inside the sender's folder, e.g.
				// <senderId>/1500000000000.jpg.
				StorageReference fileRef = mStorageRef.child(senderId).child(System.currentTimeMillis() + ".jpg");
				UploadTask uploadTask = fileRef.putStream(imageStream);
				// Register observers to listen for when the upload is done or if it fails
				uploadTask.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception exception) {
						// A failed upload sends nothing: the user is told.
						if (isAdded()) Global.alert(R.string.error, R.string.something_went_wrong, getActivity());
					}
				}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
					@Override
					public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
						// The message is sent only after the upload succeeds.
						Uri downloadUrl = taskSnapshot.getDownloadUrl();
						sendFile(downloadUrl.toString());
					}
				});

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When both the arguments and getData give an id, the arguments win.
		if (getArguments() != null && getArguments().containsKey("id")) {
			chatId = getArguments().getString("id");
		} else if (getData() != null && getData().get("chatId") != null) {
			// Opened through Global.getFragment (a push or a list row): m_data holds {chatId}.
			chatId = getData().get("chatId").toString();
		}
		// With no channel, no reference or listener is made; onCreateView and onDestroy check
		// chatId for this reason.
		if (chatId == null) return;
		senderId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

		// Sign-in runs asynchronously and its result is only logged; the database calls below
		// don't wait for it.
		FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
		// Sign in anonymously.
		firebaseAuth.signInAnonymously()
				.addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						App.LogInfo(task.isSuccessful() ? "signInAnonymously:success" : "signInAnonymously:error");
					}
				});

		mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(Global.FirebaseStorageUrl);

		mDatabase = FirebaseDatabase.getInstance();
		mChatRef = mDatabase.getReference().child("channels").child(chatId).child("messages").orderByKey().limitToLast(messagesPerPage).getRef();

		// Each opening sets the channel's type to support, whatever it was before.
		mChatRef.getParent().child("type").setValue("support");
		// Registers this user as a member with typing off before the members are read below;
		// sendNotification later drops this user from the list.
		updateUserStatus(false);
		final DatabaseReference usersRef = mChatRef.getParent().child("users");
		// chatUsers is filled from this one read; members who join after it are not added.
		usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// instanceof rejects a missing users node (a null value) as well as any value that
				// is not a map.
				if (snapshot.getValue() instanceof HashMap) {
					HashMap map = (HashMap) snapshot.getValue();
					if (map == null) {
						return;
					}
					chatUsers.addAll(map.keySet());
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});

		// Kept so that onDestroy can remove it. It fires on every change to the channel's members
		// and goes through their entries looking at the typing flag.
		usersListener = usersRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				HashMap map = (HashMap) snapshot.getValue();
				if (map == null) {
					return;
				}
				Set<String> keys = map.keySet();
				String typingString = "";
				for (String uid : keys) {
					// Skips this user's own entry, comparing keys without regard to case.
					if (uid.equalsIgnoreCase(senderId)) continue;
					HashMap userMap = (HashMap) snapshot.child(uid).getValue();
					// Each entry is expected to hold typing and name, as updateUserStatus writes
					// them.
					boolean typing = (Boolean) userMap.get("typing");
					String name = userMap.get("name").toString();
					if (typing) {
						typingString = typingString.concat(name).concat(" ").concat(getString(R.string.is_typing)).concat(" ");
					}
				}


			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_message_list, container, false);

		// Without a login or a channel, no adapter or listener is set up; messagesListener stays
		// null, which onDestroyView checks.
		if (!Global.getUser().logged_in || chatId == null) {
			return rl;
		}
		messagesList = (MessagesList) rl.findViewById(R.id.messagesList);

		// Chooses by URL: an empty one gets the no-image drawable, one containing .pdf or .doc
		// gets a fixed icon, and any other is loaded by the app's own loader.
		imageLoader = new ImageLoader() {
			@Override
			public void loadImage(ImageView imageView, String url) {
				if (url.length() == 0) {
					imageView.setImageResource(R.drawable.no_image);
					return;
				}
				// .pdf is tested first, so a URL containing both .pdf and .doc shows the PDF icon.
				if (url.contains(".pdf")) {
					imageView.setImageResource(R.drawable.pdf_icon);
					return;
				}
				if (url.contains(".doc")) {
					imageView.setImageResource(R.drawable.doc_icon);
					return;
				}
				new com.miravex.infocamp.utils.ImageLoader(getActivity()).DisplayImage(url, imageView);
			}
		};

		MessageHolders holders = new MessageHolders()
				.setIncomingTextConfig(CustomIncomingTextMessageViewHolder.class, R.layout.item_custom_incoming_text_message)
				.setOutcomingTextConfig(CustomOutcomingTextMessageViewHolder.class, R.layout.item_custom_outcoming_text_message)
				.setIncomingImageConfig(CustomIncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_image_message)
				.setOutcomingImageConfig(CustomOutcomingImageMessageViewHolder.class, R.layout.item_custom_outcoming_image_message);
		// The adapter treats messages whose sender matches senderId as outgoing and uses the
		// outcoming holders for them.
		adapter = new MessagesListAdapter<>(
				senderId,
				holders,
				imageLoader);
		adapter.enableSelectionMode(this);
		adapter.setLoadMoreListener(this);
		adapter.registerViewClickListener(R.id.messageUserAvatar,
				new MessagesListAdapter.OnMessageViewClickListener<Message>() {
					@Override
					public void onMessageViewClick(View view, Message message) {
					}
				});

		// A .pdf URL opens in RequestsDetails as pageUrl, a .doc URL does nothing, and any other
		// URL opens in a zoomable full-screen viewer.
		adapter.registerViewClickListener(R.id.image,
				new MessagesListAdapter.OnMessageViewClickListener<Message>() {
					@Override
					public void onMessageViewClick(View view, Message message) {
						String imageFileUrl = message.getImageUrl();

						if (imageFileUrl.contains(".pdf")) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("pageUrl", imageFileUrl);
							RequestsDetails frag = RequestsDetails.newInstance(params);
							startFragment(frag);
							return;
						}
						if (imageFileUrl.contains(".doc")) {
							return;
						}

						String[] imageUrl = {imageFileUrl};
						// The viewer gets a single-image array, so its start position is 0.
						new ImageViewer.Builder<>(getActivity(), imageUrl)
								.setImageLoader(new cn.com.open.mooc.component.imageviewe.ImageLoader.ImageLoader() {
									@Override
									public void display(PhotoView photoView, @DrawableRes int resId) {
									}

									@Override
									public void display(PhotoView photoView, String url) {
										new com.miravex.infocamp.utils.ImageLoader(getActivity()).DisplayImage(url, photoView);
									}
								})
								.hideStatusBar(false)
								.allowZooming(true)
								.setStartPosition(0)
								.setImageChangeListener(new ImageViewer.OnImageChangeListener() {
									@Override
									public void onImageChange(int position) {

									}
								})
								.show();
					}
				});
		messagesList.setAdapter(adapter);

		messageInput = (MessageInput) rl.findViewById(R.id.input);
		// For each edit, beforeTextChanged writes typing as true, onTextChanged cancels the
		// pending reset, and afterTextChanged schedules a new reset to false after DELAY. The flag
		// therefore clears about 1000 ms after the last keystroke.
		messageInput.getInputEditText().addTextChangedListener(
				new TextWatcher() {

					private Timer timer = new Timer();
					private final long DELAY = 1000; // milliseconds

					@Override
					public void afterTextChanged(Editable s) {
						timer = new Timer();
						timer.schedule(
								new TimerTask() {
									@Override
									public void run() {
										updateUserStatus(false);
									}
								},
								DELAY
						);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						updateUserStatus(true);
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (timer != null)
							timer.cancel();
					}
				}
		);
		messageInput.setInputListener(new MessageInput.InputListener() {
			@Override
			public boolean onSubmit(CharSequence text) {
				String message = text.toString();
				sendMessage(message);
				// Returning true tells MessageInput the text was accepted, so it clears the field.
				return true;
			}
		});
		messageInput.setAttachmentsListener(new MessageInput.AttachmentsListener() {
			@Override
			public void onAddAttachments() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Send Attachment")
						.setItems(R.array.action_attachment, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent;
								// The 'which' argument contains the index position
								// of the selected item
								switch (which) {
									// Camera: only if some app can take the photo. It writes to
									// camera.jpg in the cache dir, shared through the app's
									// FileProvider, and the flag lets the camera app write there.
									case 0:
										intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
										if (intent.resolveActivity(getContext().getPackageManager()) == null) {
											return;
										}
										// The file name is fixed, so each capture overwrites the
										// last one and cameraUri always points at camera.jpg.
										cameraUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider",
												new File(getContext().getCacheDir(), "camera.jpg"));
										intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
										intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
										break;
									// Gallery: any image type; the chosen Uri comes back as the
									// result's data.
									case 1:
										intent = new Intent(Intent.ACTION_PICK);
										intent.setType("image/*");
										break;
									default:
										return;
								}
								startActivityForResult(intent, SELECT_PHOTO);
							}
						});
				builder.show();
			}
		});

		// This listener only dismisses the HUD after the first load or an error; messages
		// themselves arrive through the child listener below.
		messagesListener = mChatRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				progressHud.dismiss();

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				progressHud.dismiss();
			}
		});

		// On attach, existing children arrive first, oldest to newest. Adding each one to the
		// start leaves the newest message at the start of the list, and later messages join it
		// there.
		childListener = mChatRef.addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String s) {
				adapter.addToStart(new Message(dataSnapshot), true);
				messagesLastKey = dataSnapshot.getKey();
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String s) {
				// A Message is rebuilt from the snapshot, and chatkit matches it to the shown item
				// by message id.
				adapter.update(new Message(dataSnapshot));
			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
				adapter.delete(new Message(dataSnapshot));
			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
			}
		});
		return rl;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both message listeners are added together in onCreateView, so this one null check covers
		// both. Removing them stops callbacks into the adapter of a destroyed view.
		if (messagesListener != null) {
			mChatRef.removeEventListener(messagesListener);
			mChatRef.removeEventListener(childListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without a channel, onCreate set up no listener and mChatRef is null.
		if (chatId == null) return;
		mChatRef.getParent().child("users").removeEventListener(usersListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!Global.getUser().logged_in) {
		}
	}

	@Override
	public void onLoadMore(int page, int totalItemsCount) {

	}

	@Override
	public void onSelectionChanged(int count) {

	}
}
