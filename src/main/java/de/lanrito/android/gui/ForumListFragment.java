/*
 * Shows a forum thread for the current Notiz: the root note first, then its sorted children, each
 * row carrying an author and date line, a subject, the text and an upload or delete state icon.
 * Tapping a row opens that note in the MainActivity's NotesDialog. setButtons wires externally
 * supplied reply and people buttons. Both check network connectivity and then the Mandant's
 * connect status before acting, and show a reason-specific alert otherwise. refresh rebuilds the
 * rows from the PersistanceManager's current note, and refreshButtons shows the button bar only
 * from API level 6.
 */
package de.lanrito.android.gui;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.Notiz;
import de.lanrito.android.business.NotizErsteller;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.DateUtils;
import de.lanrito.android.business.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ForumListFragment extends Fragment
{
	private View view;
	private View buttons;
	private View buttonReply;
	private View buttonPeople;
	/**
	 * Kept as a field so refresh can replace the rows without recreating the view.
	 */
	private ArrayAdapter<Notiz> forumListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.forum_list, container, false);

		ListView listView = view.findViewById(R.id.forum_list);

		PersistanceManager pm = PersistanceManager.getInstance();
		Notiz root = pm.getCurrentNotiz();

		List<Notiz> list = new ArrayList<Notiz>();
		list.add(root);
		// The root note heads the list, and its children follow in the order getSortedChildren
		// returns.
		list.addAll(root.getSortedChildren());

		forumListAdapter = new ArrayAdapter<Notiz>(getActivity(), R.layout.forum_item, list)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Notiz note = getItem(position);

				// Each call inflates a new row with the inflater from onCreateView and ignores
				// convertView.
				View view = inflater.inflate(R.layout.forum_item, parent, false);

				TextView line1 = view.findViewById(R.id.forum_item_line1);
				Date ts = note.getAngelegt();
				SimpleDateFormat dformat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
				// A missing timestamp yields the empty fallback, which the separator logic below
				// relies on.
				String date = DateUtils.timestamp2String(ts, dformat, "");
				StringBuilder hist = new StringBuilder();
				// The change note is kept in its own builder so the same text can be found and
				// styled later.
				if (!DateUtils.isEmpty(note.getGeaendert()))
				{
					hist.append(" (zuletzt geändert: ").append(DateUtils.timestamp2String(note.getGeaendert(), new SimpleDateFormat("dd.MM.yyyy, HH:mm"), ""))
							.append(')');
					date += hist.toString();
				}

				NotizErsteller author = note.getErsteller();
				StringBuilder txt = new StringBuilder();
				// The author is joined with " - " only when a date follows. With an author and no
				// date, just the author appears; with neither, the text is empty.
				txt.append(author != null ? author + (date.length() > 0 ? " - " : "") : "").append(date);

				CharSequence name = txt.toString();

				if (note.hasAnlagen())
				{
					txt.append(" - ").append("mit Anlagen");
					name = txt.toString();
				}

				// The line is hidden only when there is no author, no date and no attachments.
				if (txt.length() > 0)
				{
					if (hist.length() > 0)
					{
						// Passes the change-note text and an italic span to StringUtils.mark, so
						// only that part is styled differently.
						name = StringUtils.mark(name, hist.toString(), new StyleSpan(Typeface.ITALIC));
					}
					line1.setText(name);
				}
				else
				{
					line1.setVisibility(View.GONE);
				}

				TextView line2 = view.findViewById(R.id.forum_item_line2);
				String subject = note.getBetreff();
				if (subject == null || subject.length() == 0)
				{
					// A null or empty subject shows the placeholder "(ohne Betreff)".
					subject = "(ohne Betreff)";
				}
				line2.setText(subject);

				TextView line3 = view.findViewById(R.id.forum_item_line3);
				line3.setText(note.getText());

				View state = view.findViewById(R.id.forum_item_state);
				ImageView img = view.findViewById(R.id.forum_item_state_img);
				// Uploading takes precedence over deleting when a note has both states.
				if (note.isUploading())
				{
					img.setImageDrawable(getResources().getDrawable(R.drawable.action_upload_dark));
					state.setVisibility(View.VISIBLE);
				}
				else if (note.isDeleting())
				{
					img.setImageDrawable(getResources().getDrawable(R.drawable.btn_delete));
					state.setVisibility(View.VISIBLE);
				}
				else
				{
					state.setVisibility(View.GONE);
				}

				return view;
			}
		};

		listView.setAdapter(forumListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Notiz note = (Notiz) parent.getAdapter().getItem(position);

				NotesDialog notesDialog = ((MainActivity) getActivity()).getNotesDialog();

				notesDialog.showNote(note, true);
			}
		});

		refreshButtons();

		return view;
	}

	public void setButtons(View buttons)
	{
		this.buttons = buttons;

		// The root is read once and captured by both listeners, so the buttons act on the note
		// that was current when they were wired, not when they are clicked.
		final Notiz root = PersistanceManager.getInstance().getCurrentNotiz();

		buttonPeople = buttons.findViewById(R.id.forum_btn_people);
		int apiLevel = root.getMandant().getApiLevel();
		// The people button exists only from API level 6, the same threshold refreshButtons uses
		// for the whole bar.
		if (apiLevel < 6)
		{
			buttonPeople.setVisibility(View.GONE);
		}
		else
		{
			buttonPeople.setVisibility(View.VISIBLE);
			buttonPeople.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LanritoApplication app = (LanritoApplication) getActivity().getApplication();
					boolean connected = app.isConnected();
					// Internet connectivity is checked first and gives reason 1; a server status
					// other than OK gives reason 2.
					if (connected)
					{
						Mandant mandant = root.getMandant();
						if (mandant.getConnectStatus() == Mandant.ConnectStatus.OK)
						{
							NotesDialog notesDialog = ((MainActivity) getActivity()).getNotesDialog();
							if (notesDialog != null)
							{
								notesDialog.showForumPeople();
							}
						}
						else
						{
							showNoInvolvedEditMessage(2);
						}
					}
					else
					{
						showNoInvolvedEditMessage(1);
					}
				}
			});
		}

		buttonReply = buttons.findViewById(R.id.forum_btn_reply);
		buttonReply.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LanritoApplication app = (LanritoApplication) getActivity().getApplication();
				boolean connected = app.isConnected();
				if (connected)
				{
					Mandant mandant = root.getMandant();
					if (mandant.getConnectStatus() == Mandant.ConnectStatus.OK)
					{
						// The reply is created in the root's context, with its subject prefixed by
						// "AW: ", both rlfdnr and plfdnr set to the root's lfdnr, and the forum
						// flag set. It is then opened in the notes dialog.
						Notiz note = PersistanceManager.getInstance().createNote(root.getKontext());
						note.setBetreff("AW: " + root.getBetreff());
						note.setRlfdnr(root.getLfdnr());
						note.setPlfdnr(root.getLfdnr());
						note.setForum(true);
						((MainActivity) getActivity()).getNotesDialog().showNote(note, true);
					}
					else
					{
						showNoReplyMessage(2);
					}
				}
				else
				{
					showNoReplyMessage(1);
				}
			}
		});
	}

	public void refresh()
	{
		// Does nothing while the fragment is not added. The adapter is cleared first, so a missing
		// current note leaves the list empty; ArrayAdapter's add and addAll notify the list by
		// default.
		if (isAdded())
		{
			forumListAdapter.clear();

			PersistanceManager pm = PersistanceManager.getInstance();
			Notiz root = pm.getCurrentNotiz();
			if (root != null)
			{
				refreshButtons();

				forumListAdapter.add(root);
				forumListAdapter.addAll(root.getSortedChildren());
			}
		}
	}

	private void refreshButtons()
	{
		// buttons stays null until setButtons has run, so before that this only skips.
		if (buttons != null)
		{
			int apiLevel = PersistanceManager.getInstance().getCurrentNotiz().getMandant().getApiLevel();
			if (apiLevel >= 6)
				buttons.setVisibility(View.VISIBLE);
			else
				buttons.setVisibility(View.GONE);
		}
	}

	/**
	 * Any reason other than 1 produces the server message.
	 */
	private void showNoInvolvedEditMessage(int reason)
	{
		String message;

		if (reason == 1)
		{
			message = "Es besteht derzeit keine Verbindung zum Internet. Eine Bearbeitung der Liste der Beteiligten ist somit nicht möglich.";
		}
		else
		{
			message = "Es besteht derzeit keine Verbindung zum LANRITO-Server. Eine Bearbeitung der Liste der Beteiligten ist somit nicht möglich.";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Bearbeitung nicht möglich").setMessage(message).setPositiveButton("Ok", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same reason scheme as the people-edit message, with wording about writing a post.
	 */
	private void showNoReplyMessage(int reason)
	{
		String message;

		if (reason == 1)
		{
			message = "Es besteht derzeit keine Verbindung zum Internet. Das Schreiben eines Beitrags ist somit nicht möglich.";
		}
		else
		{
			message = "Es besteht derzeit keine Verbindung zum LANRITO-Server. Das Schreiben eines Beitrags ist somit nicht möglich.";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Bearbeitung nicht möglich").setMessage(message).setPositiveButton("Ok", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
