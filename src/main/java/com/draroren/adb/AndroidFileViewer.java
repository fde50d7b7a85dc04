package com.draroren.adb;

import com.android.ddmlib.FileListingService;
import com.android.ddmlib.FileListingService.FileEntry;
import com.android.ddmlib.IDevice;
import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class shows a dialog to select a file from the device tree.
 */
class AndroidFileViewer extends JDialog implements
ActionListener, Runnable, MouseListener, ListSelectionListener {

	IDevice device;
	JList list = new JList();
	JButton btnOk = new JButton("Choose", ApplicationSupport.getImageIcon("ok15.gif"));
	Component owningButton;
	private String selectedFile, fileToSelect;
	FileItem currentRoot;
	private static Icon dirIcon, fileIcon;

	/**
	 * The dialog is modal to the owner's window. The list stays disabled with a placeholder string
	 * until the thread started in setVisible fills it.
	 */
	AndroidFileViewer(Component owner, IDevice device) {
		super(SwingUtilities.getWindowAncestor(owner), ModalityType.APPLICATION_MODAL);
		this.device = device;
		this.owningButton = owner;
		setTitle(device.getName() + " File System");
		
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(new JScrollPane(list), BorderLayout.CENTER);
		
		// Button panel
		JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btnOk.setEnabled(false);
		btnOk.setActionCommand("ok");
		btnOk.addActionListener(this);
		south.add(btnOk);
		JButton btnCancel = new JButton("Cancel", ApplicationSupport.getImageIcon("cancel16.png"));
		btnCancel.setActionCommand("cancel");
		btnCancel.addActionListener(this);
		south.add(btnCancel);
		pnl.add(south, BorderLayout.SOUTH);
		
		setContentPane(pnl);
		// The window close button does nothing. Escape is mapped to Cancel, which leaves
		// selectedFile null.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		Utils.registerDialogForEscape(this, btnCancel);
		getRootPane().setDefaultButton(btnOk);
		
		list.setVisibleRowCount(12);
		list.setEnabled(false);
		DefaultListModel model = new DefaultListModel();
		model.add(0, "Wait while retrieving files...");
		list.setModel(model);
		list.addListSelectionListener(this);
		list.addMouseListener(this);
		initIcons();
		list.setCellRenderer(new FileRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	/**
	 * The icons are static and resolved only once. If the look and feel has no file icon, a filled
	 * image the size of the directory icon is used, so file rows line up with directory rows.
	 */
	private void initIcons() {
		if(dirIcon == null) {
			dirIcon = UIManager.getIcon("FileView.directoryIcon");
			if(dirIcon == null) {
				dirIcon = ApplicationSupport.getImageIcon("open16.gif");
			}
		}
		if(fileIcon == null) {
			fileIcon = UIManager.getIcon("FileView.fileIcon");
			if(fileIcon == null) {
				BufferedImage img = new BufferedImage(dirIcon.getIconWidth(), dirIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = img.createGraphics();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
				g2.fillRect(0, 0, dirIcon.getIconWidth(), dirIcon.getIconHeight());
				fileIcon = new ImageIcon(img);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if("ok".equals(e.getActionCommand())) {
			// OK is enabled only while a non-".." FileItem is selected (see valueChanged), so this
			// cast holds when the button fires.
			selectedFile = ((FileItem)list.getSelectedValue()).entry.getFullPath();
			dispose();
		} else if("cancel".equals(e.getActionCommand())) {
			selectedFile = null;
			dispose();
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		if(visible) {
			// Width is at least 420 px. The device is queried on a separate thread, so the event
			// thread is not held up by the listing.
			pack();
			Dimension d = getSize();
			d.width = Math.max(d.width, 420);
			setSize(d);
			setLocationRelativeTo(getParent());
			Thread thread = new Thread(this);
			thread.start();
		}
		super.setVisible(visible);
	}

	/**
	 * Walks the path segments down from the device root. path[0] is skipped as the empty part
	 * before the leading "/". For example, "/sdcard/a.txt" splits into "", "sdcard" and "a.txt".
	 * Returns null once a segment has no matching child, and returns the root for "/".
	 */
	static FileEntry getEntryForPath(IDevice device, String file) {
		String[] path = file.split("[/]");
		FileListingService fs = device.getFileListingService();
		// Obtain the path to the given file to select in the tree
		FileEntry fe = fs.getRoot(), child;
		FileEntry[] fl;
		String dir;
		for(int i = 1; i < path.length; i++) {
			dir = path[i];
			fl = fs.getChildren(fe, true, null);
			fe = null;
			if(fl != null && fl.length > 0) {
				// Found the next item in the path to select
				for(FileEntry e : fl) {
					if(e.getName().equals(dir)) {
						fe = e;
						break;
					}
				}
			}
			if(fe == null) {
				// The specified file to select doesn't exist
				break;
			}
		}
		// fe contains the file to select or null if it doesn't exist
		return fe;
	}

	@Override
	public void run() {
		FileEntry temp = null;
		if(fileToSelect != null) {
			// Obtain the path to the given file to select in the tree
			temp = getEntryForPath(device, fileToSelect);
			// Once the file gets selected, nullify fileToSelect
			fileToSelect = null;
		}
		
		// If currentRoot is null (this method started for the first time)
		// initialize it to the parent of the selcted item or the default root
		// so that the selected item gets highlighted once the list gets updated.
		if(currentRoot == null) {
			FileEntry root = null;
			if(temp != null) {
				root = temp.getParent();
			}
			if(root == null) {
				root = device.getFileListingService().getRoot();
			}
			currentRoot = new FileItem(root, true);
		}
		// Update the list if the dialog is still visible
		DefaultListModel model = populateList(currentRoot);		
		final FileEntry itemToSelect = temp;
		
		// Results are applied on the event thread. If the dialog has been closed in the meantime,
		// they are dropped. A listing done before the modal dialog shows is still applied.
		if(isDisplayable()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if(!list.isEnabled()) {
						list.setEnabled(true);
					}
					list.setModel(model);
					if(model.size() > 0) {
						int index = 0;
						if(itemToSelect != null) {
							String path = itemToSelect.getFullEscapedPath();
							// No break, so the last match wins. With no match, index 0 is
							// selected, which is the ".." item when the root has a parent.
							for(int i = 0; i < model.size(); i++) {
								FileItem fi = (FileItem)model.get(i);
								if(!fi.goUp && fi.entry.getFullEscapedPath().equals(path)) {
									index = i;
								}
							}
						}
						list.setSelectedIndex(index);
						Rectangle r = list.getUI().getCellBounds(list, index, index);
						if(r != null) {
							// Doubling the height scrolls one extra row below the selection into
							// view.
							r.height += r.height;
							list.scrollRectToVisible(r);
						}
					} else {
						// An empty model fires no selection event, so the OK button state is
						// updated directly.
						valueChanged(null);
					}
				}

			});
		}
	}
	
	/**
	 * The ".." item is root itself with goUp set, listed only when root has a parent. A null
	 * listing shows only root.
	 */
	private DefaultListModel populateList(FileItem root) {
		FileEntry[] entries = device.getFileListingService().getChildren(root.entry, true, null);
		DefaultListModel model = new DefaultListModel();
		if(entries != null) {
			// List the files in the current root
			List<FileItem> l = new ArrayList<FileItem>(entries.length);
			for(FileEntry entry : entries) {
				l.add(new FileItem(entry, false));
			}
			// Sort the files
			Collections.sort(l);
			// We've got the sorted files - add them to the list model
			// with the "go one level higher" item at the top
			if(root.entry.getParent() != null) {
				model.add(0, root);
			}
			for(FileItem fi : l) {
				model.add(model.size(), fi);
			}
		} else {
			// Add the root item to the top of the list which means
			// that the root has no children.
			model.add(0, root);
		}
		return model;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		Object o = list.getSelectedValue();
		// OK needs an enabled list and a real entry. The ".." item and the placeholder string
		// disable it.
		boolean enabled = list.isEnabled() && 
				o instanceof FileItem &&
				!((FileItem)o).goUp;
		btnOk.setEnabled(enabled);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Double-clicking ".." moves up one level and has run() reselect the directory just left.
		// Double-clicking a subdirectory opens it, while files are ignored.
		if(e.getClickCount() == 2) {
			// Change root
			FileItem sel = (FileItem)list.getSelectedValue();
			if(sel != null && sel.entry.isDirectory()) {
				if(sel.goUp) {
					FileEntry parent = sel.entry.getParent();
					currentRoot = new FileItem(parent, true);
					fileToSelect = sel.entry.getFullPath();
				} else {
					currentRoot = new FileItem(sel.entry, true);
				}
				Thread thread = new Thread(this);
				thread.start();
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	public String getSelectedFile() {
		return selectedFile;
	}
	
	public void setSelectedFile(String fileToSelect) {
		this.fileToSelect = fileToSelect;
	}
	
	/**
	 * FileItem object models one item in the list.
	 */
	private class FileItem implements Comparable<FileItem> {
		/** The device model to be wrapped by this FileItem */
		final FileEntry entry;

		/** Indicates whether this FileItem represents the 
		 * "go one level higher" item. */
		final boolean goUp;

		FileItem(FileEntry entry, boolean goUp) {
			this.entry = entry;
			this.goUp = goUp;
		}

		/**
		 * Sorts alphabetically, setting directories first and then files.
		 * The item that represents the "go one level higher" goes to the
		 * top of the list.
		 * @param o The object to be compared
		 * @return -1 if this object precedes the FileItem object passed
		 * in the parameter in the alphabetical order, 0 if both objects
		 * are equal and 1 otherwise.
		 */
		@Override
		public int compareTo(FileItem o) {
			// ".." items always sort first. populateList never puts them in the sorted list
			// anyway.
			if(goUp) {
				// This is the item that hosts the "one level higher"
				return -1;
			}
			boolean d1 = entry.isDirectory();
			boolean d2 = o.entry.isDirectory();
			if(d1 && !d2) {
				return -1;
			} else if(!d1 && d2) {
				return 1;
			} else {
				// String.compareTo is case-sensitive, so uppercase names sort before lowercase
				// ones.
				return entry.getName().compareTo(o.entry.getName());
			}
		}
		
		@Override
		public String toString() {
			return goUp ? ".." : entry.getName();
		}

	}
	
	/**
	 * FileRenderer provides custom rendering properties for FileItem objects
	 * that reppresent a file or a directory.
	 */
	private class FileRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value instanceof FileItem) {
				FileItem fi = (FileItem)value;
				Font f = c.getFont();
				if(fi.entry.isDirectory()) {
					// Directory item
					f =  new Font(f.getName(), Font.BOLD, f.getSize());
					c.setIcon(dirIcon);
				} else {
					// file item
					f = new Font(f.getName(), Font.PLAIN, f.getSize());
					c.setIcon(fileIcon);
				}
				c.setFont(f);
			}
			return c;
		}
		
	}

}
