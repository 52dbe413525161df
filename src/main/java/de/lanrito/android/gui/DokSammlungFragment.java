/*
 * Builds a two-pane browser over the current Mandant's document collection: a folder tree on one
 * side and the contents of the selected folder on the other. onCreateView walks each XmlFsRoot
 * through addToList into one flat, depth-first list of ListFolder wrappers, and the folder adapter
 * hides rows whose ancestors are collapsed. Clicking a folder fills the file adapter with its
 * subfolders and then its files, and toggles its expansion. Clicking a file either opens it
 * through the hosting MainActivity or offers to queue a download on the LanritoApplication. A long
 * click on a file enters an edit mode whose selection set `chosen` exists only while inEditMode is
 * true.
 */
package de.lanrito.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.MainActivity;
import de.lanrito.android.R;
import de.lanrito.android.business.DokSammlungDokument;
import de.lanrito.android.business.Mandant;
import de.lanrito.android.business.persistance.PersistanceManager;
import de.lanrito.android.business.utils.FileUtils;
import de.lanrito.android.business.utils.StringUtils;
import de.lanrito.android.business.xml.XmlDokumentensammlung;
import de.lanrito.android.business.xml.XmlFsFile;
import de.lanrito.android.business.xml.XmlFsFolder;
import de.lanrito.android.business.xml.XmlFsRoot;
import de.lanrito.android.net.GetCollectionDocumentRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DokSammlungFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private View view;
	private Mandant mandant;
	/**
	 * Folder clicked last in the folder list, null until the first click; compared by identity to
	 * decide between rebuilding the file list and only toggling expansion.
	 */
	private ListFolder currentFolder = null;
	private View filesView;
	private View noFilesView;
	private View headerChkbxView;
	private ListView filelistView;
	private View footerEditView;
	private MainActivity activity;
	/**
	 * Read again in onCreateView, so a rebuilt view keeps showing the edit footer and header
	 * checkbox while the fragment is still in edit mode.
	 */
	private boolean inEditMode = false;
	/**
	 * Files ticked in edit mode. It is created on entering edit mode and set to null on leaving,
	 * so it may only be read while inEditMode is true. ListFile does not override equals, so
	 * membership is by instance.
	 */
	private HashSet<ListFile> chosen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context context = getActivity().getBaseContext();
		view = inflater.inflate(R.layout.dokumente_splitscreen, container, false);

		PersistanceManager pm = PersistanceManager.getInstance();

		List<ListFolder> folders = new ArrayList<ListFolder>();
		mandant = pm.getCurrentMandant();
		// When no collection is stored, the folder list stays empty.
		XmlDokumentensammlung dokumentensammlung = pm.getDokSammlung(mandant);
		if (dokumentensammlung != null)
		{
			List<XmlFsRoot> roots = dokumentensammlung.getRoots();
			if (roots != null)
			{
				for (XmlFsRoot root : roots)
				{
					// Roots get a null parent, which is what makes isRoot true for them.
					addToList(folders, root, null);
				}
			}
		}

		filesView = view.findViewById(R.id.filelist_files);
		noFilesView = view.findViewById(R.id.filelist_no_files);
		headerChkbxView = view.findViewById(R.id.filelist_header_chkbx);
		filelistView = (ListView) view.findViewById(R.id.file_list);
		footerEditView = view.findViewById(R.id.filelist_footer_options);

		// Restores the edit-mode chrome that setEditMode would otherwise have shown.
		if (inEditMode)
		{
			footerEditView.setVisibility(View.VISIBLE);
			headerChkbxView.setVisibility(View.VISIBLE);
		}

		// Starts empty and is filled only by a click in the folder list.
		final ArrayAdapter<ListFile> fileAdapter = new ArrayAdapter<ListFile>(context, R.layout.filelist_item, new ArrayList<ListFile>())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Rows are recycled, so each branch below sets the checkbox visibility explicitly
				// instead of relying on the inflated default.
				if (convertView == null)
				{
					convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filelist_item, parent, false);
				}

				ListFile listFile = getItem(position);

				ImageView checkbox = (ImageView) convertView.findViewById(R.id.filelist_item_checkbox);
				ImageView icon = (ImageView) convertView.findViewById(R.id.filelist_item_icon);
				TextView name = (TextView) convertView.findViewById(R.id.filelist_item_name);
				TextView date = (TextView) convertView.findViewById(R.id.filelist_item_date);
				TextView type = (TextView) convertView.findViewById(R.id.filelist_item_type);
				TextView size = (TextView) convertView.findViewById(R.id.filelist_item_size);
				ImageView arrow = (ImageView) convertView.findViewById(R.id.filelist_item_arrow);

				name.setText(listFile.getName());
				date.setText(listFile.getDate());
				size.setText(listFile.getSize());

				// Subfolders are listed here too, and their size column comes from
				// ListFolder.getSize, which gives an element count.
				boolean isFolder = listFile instanceof ListFolder;

				if (isFolder)
				{
					icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.filelist_folder));
					type.setText("Ordner");
				}
				else
				{
					icon.setImageDrawable(ContextCompat.getDrawable(context, FileUtils.getFiletypeIcon(listFile.getName())));
					String extension = FileUtils.getExtension(listFile.getName());
					// The type column shows the upper-cased extension, or "Unbekannt" when the
					// name yields no extension.
					type.setText(StringUtils.isEmpty(extension) ? "Unbekannt" : extension.toUpperCase());

					// The arrow uses only the first flag, the one onItemClick treats as meaning
					// that a local copy exists.
					boolean[] downloadMode = PersistanceManager.getInstance().hasDownload(mandant, listFile.getBaseFile().getChecksum(), listFile.getBaseFile().getRelPath());
					arrow.setVisibility(downloadMode[0] ? View.VISIBLE : View.INVISIBLE);
				}

				if (inEditMode)
				{
					if (isFolder)
					{
						// INVISIBLE keeps the checkbox's space, so folder rows stay aligned with
						// file rows in edit mode; outside edit mode GONE removes the column.
						checkbox.setVisibility(View.INVISIBLE);
					}
					else
					{
						checkbox.setVisibility(View.VISIBLE);

						if (chosen.contains(listFile))
						{
							checkbox.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_on_48));
						}
						else
						{
							checkbox.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_check_off_48));
						}
					}
				}
				else
				{
					checkbox.setVisibility(View.GONE);
				}

				return convertView;
			}
		};
		// The fragment itself handles clicks and long clicks on file rows.
		filelistView.setAdapter(fileAdapter);
		filelistView.setOnItemClickListener(this);
		filelistView.setOnItemLongClickListener(this);

		ListView folderView = (ListView) view.findViewById(R.id.folder_list);
		// Backed directly by the flat depth-first list. Its items never change, only their
		// expansion flags, so each redraw recomputes which rows are visible.
		final ArrayAdapter<ListFolder> folderAdapter = new ArrayAdapter<ListFolder>(context, R.layout.folderlist_group, folders)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A fresh row is inflated on every call instead of reusing convertView, because
				// rows switch between two layouts and hidden rows get altered layout params.
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				ListFolder listFolder = getItem(position);

				View view;

				if (listFolder.isRoot())
				{
					view = vi.inflate(R.layout.folderlist_group, parent, false);
					TextView text = (TextView) view.findViewById(R.id.folderlist_group_name);
					text.setText(listFolder.getName());
				}
				else
				{
					view = vi.inflate(R.layout.folderlist_item, parent, false);
					if (listFolder.isVisible())
					{
						TextView name = (TextView) view.findViewById(R.id.folderlist_item_name);
						name.setText(listFolder.getName());

						final float scale = getResources().getDisplayMetrics().density;
						// The indent is 15dp plus 20dp per level, converted to pixels and rounded.
						// For example, level 2 at density 2.0 gives (15 + 40) * 2 + 0.5 = 110.5,
						// which becomes 110 px.
						int dpAsPixels = (int) ((15 + (listFolder.getLevel() * 20)) * scale + 0.5f);
						ImageView image = (ImageView) view.findViewById(R.id.folderlist_folder_icon);
						image.setPadding(dpAsPixels, 0, 20, 0);
					}
					else
					{
						// Collapsed descendants still occupy a position in the flat list. They are
						// shrunk to 1 px and hidden rather than removed, so adapter positions keep
						// matching the list.
						view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
						view.setVisibility(View.GONE);
					}
				}

				return view;
			}
		};
		folderView.setAdapter(folderAdapter);
		// Without dividers, the 1 px hidden rows leave no visible separator lines.
		folderView.setDivider(null);
		folderView.setDividerHeight(-1);

		folderView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListFolder listFolder = (ListFolder) parent.getAdapter().getItem(position);
				if (listFolder != currentFolder)
				{
					// Dateiliste nur neu aufbauen, wenn nicht noch gleicher Ordner
					DokSammlungFragment.this.setEditMode(false);
					// An empty folder only swaps in the placeholder view. The file adapter keeps
					// its previous items, but they stay hidden behind it.
					if (listFolder.getFolders().size() > 0 || listFolder.getFiles().size() > 0)
					{
						fileAdapter.clear();
						fileAdapter.addAll(listFolder.getFolders());
						fileAdapter.addAll(listFolder.getFiles());
						fileAdapter.notifyDataSetChanged();

						filesView.setVisibility(View.VISIBLE);
						noFilesView.setVisibility(View.GONE);
					}
					else
					{
						filesView.setVisibility(View.GONE);
						noFilesView.setVisibility(View.VISIBLE);
					}
				}

				// Ordner auf- bzw. zuklappen
				if (listFolder == currentFolder || !listFolder.isExpanded())
				{
					// Runs on a repeat click on the current folder, which toggles it, or on a
					// collapsed folder, which expands it. Selecting another folder that is already
					// open leaves it open. notifyDataSetChanged makes descendant rows re-evaluate
					// isVisible.
					listFolder.setIsExpanded(!listFolder.isExpanded());
					folderAdapter.notifyDataSetChanged();
				}

				currentFolder = listFolder;
			}
		});

		View footerBtn = view.findViewById(R.id.filelist_button_done);
		// The done button is the only control here that leaves edit mode, apart from switching
		// folders.
		footerBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DokSammlungFragment.this.setEditMode(false);
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The host must be a MainActivity, or this cast throws. Later handlers use this field for
		// resources, the application and document display.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object item = parent.getAdapter().getItem(position);
		if (inEditMode)
		{
			// Folder rows in the file list react to no click in either mode; navigation happens
			// only through the folder list.
			if (!(item instanceof ListFolder))
			{
				ListFile listFile = (ListFile) item;

				ImageView checkbox = (ImageView) view.findViewById(R.id.filelist_item_checkbox);
				if (chosen.contains(listFile))
				{
					chosen.remove(listFile);
				}
				else
				{
					chosen.add(listFile);
				}

				// Redrawing the rows lets getView repaint every checkbox from the updated `chosen`
				// set.
				filelistView.invalidateViews();
			}
		}
		else
		{
			if (!(item instanceof ListFolder))
			{
				ListFile listFile = (ListFile) item;

				boolean[] downloadMode = PersistanceManager.getInstance().hasDownload(mandant, listFile.getBaseFile().getChecksum(), listFile.getBaseFile().getRelPath());
				// Files without a local download ask for a download; a file known only by its path
				// (an older version) offers the choice, and a current one is shown.
				if (downloadMode[0])
				{
					if (downloadMode[1])
					{
						showDownloadOrShowMessage(listFile);
					}
					else
					{
						showDokument(listFile);
					}
				}
				else
				{
					showDownloadMessage(listFile);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object item = parent.getAdapter().getItem(position);
		if (!(item instanceof ListFolder))
		{
			// Only file rows start edit mode. Returning false leaves the long-click event
			// unconsumed.
			setEditMode(true);
		}

		return false;
	}

	/**
	 * Entering twice keeps the current selection, and leaving drops it entirely. The list is
	 * redrawn in both cases so checkboxes appear or disappear.
	 */
	private void setEditMode(boolean editMode)
	{
		if (editMode)
		{
			if (!inEditMode)
			{
				inEditMode = true;
				chosen = new HashSet<>();
				footerEditView.setVisibility(View.VISIBLE);
				headerChkbxView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if (inEditMode)
			{
				inEditMode = false;
				chosen = null;
				footerEditView.setVisibility(View.GONE);
				headerChkbxView.setVisibility(View.GONE);
			}
		}

		filelistView.invalidateViews();
	}

	/**
	 * Queues the request and returns without waiting for it. The arrow in a row changes only when
	 * getView next runs for that row.
	 */
	private void download(ListFile listFile)
	{
		LanritoApplication app = (LanritoApplication) activity.getApplication();
		app.addToQueue(new GetCollectionDocumentRequest(mandant, listFile.getBaseFile().getChecksum(), listFile.getBaseFile().getRelPath(), app));
	}

	/**
	 * Looks the document up by checksum first and falls back to the relative path when no entry
	 * has that checksum. The title passed on is the file's raw name, not the display name shown in
	 * the list.
	 */
	private void showDokument(ListFile listFile)
	{
		PersistanceManager pm = PersistanceManager.getInstance();
		DokSammlungDokument dokument = pm.getDokSammlungDokumentByChecksum(mandant, listFile.getBaseFile().getChecksum());
		activity.showDokSammlungDokument(dokument != null ? dokument : pm.getDokSammlungDokumentByPfad(mandant, listFile.getBaseFile().getRelPath()), listFile.getBaseFile().getName());
	}

	private void showDownloadMessage(final ListFile listFile)
	{
		// The cancel button has no listener, so it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Datei herunterladen").setMessage("Soll die Datei heruntergeladen werden?")
				.setNegativeButton("Abbrechen", null).setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						download(listFile);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showDownloadOrShowMessage(final ListFile listFile)
	{
		// Offers three choices: cancel, show the copy already on the device, or download the new
		// version.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Neue Version")
				.setMessage("Für die Datei liegt eine neue Version vor. Soll diese heruntergeladen oder die auf dem Gerät vorhandene angezeigt werden?")
				.setNegativeButton("Abbrechen", null).setNeutralButton("Anzeigen", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showDokument(listFile);
					}
				}).setPositiveButton("Herunterladen", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						download(listFile);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Appends the folder and then, recursively, each subfolder's whole subtree before the next
	 * sibling. A root R holding A (which contains A1) and B therefore yields [R, A, A1, B]. Only
	 * roots start expanded, so initially just their direct children are visible.
	 */
	public ListFolder addToList(List<ListFolder> list, XmlFsFolder folder, ListFolder parent)
	{
		ListFolder listFolder = new ListFolder(folder, parent, folder instanceof XmlFsRoot);
		list.add(listFolder);

		if (folder.getFolders() != null)
		{
			for (XmlFsFolder xmlFsFolder : folder.getFolders())
			{
				listFolder.addFolder(addToList(list, xmlFsFolder, listFolder));
			}
		}

		if (folder.getFiles() != null)
		{
			for (XmlFsFile xmlFsFile : folder.getFiles())
			{
				listFolder.addFile(new ListFile(xmlFsFile, listFolder));
			}
		}

		return listFolder;
	}

	/**
	 * Wraps an XmlFsFile with display strings that are computed once at construction. The name
	 * prefers the display name and falls back to the plain name when the display name is empty.
	 */
	public class ListFile
	{
		XmlFsFile xf;
		String name;
		String date;
		String size;
		ListFolder parent;

		public ListFile(XmlFsFile xf, ListFolder parent)
		{
			this.xf = xf;
			this.name = StringUtils.isEmpty(xf.getDisplayName()) ? xf.getName() : xf.getDisplayName();
			// The date is fixed as day.month.year at construction, using the device's default time
			// zone.
			this.date = new SimpleDateFormat("dd.MM.yyyy").format(xf.getLastModified());
			this.size = FileUtils.getFormattedFilesize(xf.getSize());
			this.parent = parent;
		}

		public XmlFsFile getBaseFile()
		{
			return xf;
		}

		public ListFolder getParent()
		{
			return parent;
		}

		public String getName()
		{
			return name;
		}

		public String getDate()
		{
			return date;
		}

		public String getSize()
		{
			return size;
		}

		public String toString()
		{
			return name;
		}
	}

	/**
	 * A folder node in the tree. Its subfolders and files are filled in by addToList after
	 * construction, so the count from getSize is correct only once the tree is built.
	 */
	public class ListFolder extends ListFile
	{
		private boolean isExpanded = false;
		private List<ListFolder> folders = new ArrayList<ListFolder>();
		private List<ListFile> files = new ArrayList<ListFile>();

		public ListFolder(XmlFsFolder xf, ListFolder parent, boolean isExpanded)
		{
			super(xf, parent);
			this.isExpanded = isExpanded;
		}

		@Override
		public String getSize()
		{
			// Counts only direct children: one subfolder and no files gives "1 Element", and two
			// subfolders plus three files give "5 Elemente".
			int size = folders.size() + files.size();
			return size + (size == 1 ? " Element" : " Elemente");
		}

		public void addFolder(ListFolder folder)
		{
			this.folders.add(folder);
		}

		public List<ListFolder> getFolders()
		{
			return folders;
		}

		public void addFile(ListFile file)
		{
			this.files.add(file);
		}

		public List<ListFile> getFiles()
		{
			return files;
		}

		public boolean isRoot()
		{
			return parent == null;
		}

		public void setIsExpanded(boolean isExpanded)
		{
			this.isExpanded = isExpanded;
		}

		public boolean isExpanded()
		{
			return isExpanded;
		}

		public int getLevel()
		{
			// Counts ancestors recursively: a root is 0, a subfolder of a root is 1, and so on.
			return isRoot() ? 0 : parent.getLevel() + 1;
		}

		public boolean isVisible()
		{
			// Visible only when every ancestor up to the root is expanded. With R expanded and A
			// collapsed, A is visible but A1 below it is not.
			return isRoot() || parent.isExpanded() && parent.isVisible();
		}
	}
}
