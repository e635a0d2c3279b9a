/*
 * Turns a JSON newsstand description, read from a stream or URL with Jackson, into a
 * TreeNewsstandModel holding magazine data, a tree of FileDesc nodes, a layout and credentials.
 * Unmarshaller.unmarshall configures the mapper and reads into the bridge subclass. It then builds
 * the tree from the "directory" object, or a flat tree from data if that object is absent. After
 * that it restores saved credentials and gives every tree node a materialized-path id. The steps
 * must run in that order, because the ids depend on the parent ids and on the folder flags set
 * while the tree is built.
 */
package it.quariza.treenewsstand;

import android.content.Context;
import android.database.DataSetObservable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.security.BaseAppSecurity;
import it.quariza.security.Security;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.treenewsstand.entities.TreeImpl;
import it.quariza.treenewsstand.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TreeNewsstand {

	/************************************************************************************************************
	 * UNMARSHALLING
	 ************************************************************************************************************/

	public static class Unmarshaller {

		public static class FileDescNode extends FileDesc {

			/**
			 * Shared sentinel for a node read without a "files" key. It is compared by identity,
			 * so a node whose JSON holds an empty "files" array still counts as a folder.
			 */
			public static List<FileDescNode> NO_CHILDREN = new ArrayList<FileDescNode>();
			@JsonProperty("files")
			protected List<FileDescNode> children = NO_CHILDREN;
			
			
			/**
			 * Recursively wraps this node and its descendants in BasicTree nodes. On the way it
			 * sets the folder flag that setupMaterializedPathsAsFolderId later reads to choose
			 * between name and issue id.
			 */
			Tree<FileDesc> buildTree() {
				Tree<FileDesc> thisNode = new TreeImpl.BasicTree<TreeNewsstand.FileDesc>();
				thisNode.setContent(this);
				if(children == NO_CHILDREN)
					this.setFolderDesc(false);
				else {
					this.setFolderDesc(true);
					for(FileDescNode fdn : children) {
						Tree<FileDesc> childNode = fdn.buildTree();
						thisNode.addChild(childNode);
					}
				}
				return thisNode;
			}
		}

		/**
		 * Extends the model so that unmarshall can return the parsed object directly. It also
		 * captures the "directory" object, which is turned into the real tree afterwards.
		 */
		public static class TreeNewsstandModelImportBridge extends TreeNewsstandModel {
			
			public static class Directory extends FileDescNode {
				@JsonProperty("layout")
				protected Layout layout;

			}
			
			@JsonProperty("directory")
			protected Directory dummyDirectory;
		}


		/**
		 * Deserializes strings normally, but Jackson substitutes the localized buy label for null
		 * or empty values. Being an inner class, it reads the enclosing Unmarshaller's context.
		 */
		public class DefaultPriceStringDeserializer extends JsonDeserializer<String> {

			StringDeserializer delegate = new StringDeserializer();

			@Override
			public String deserialize(JsonParser arg0, DeserializationContext arg1)
					throws IOException, JsonProcessingException {
				return delegate.deserialize(arg0, arg1);
			}

			private String getDefault() {
				return context.getString(R.string.buy_label);
			}

			@Override
			public String getEmptyValue() {
				return getDefault();
			}

			@Override
			public String getNullValue() {
				return getDefault();
			}

		}

		/**
		 * Jackson mix-in that maps the feed's JSON keys onto Magazine setters and skips the bitmap
		 * properties. Dates must match the pattern year-month-day hour:minute:second.
		 */
		@JsonIgnoreProperties({"coverBitmap", "iconBitmap"})
		public abstract class MagazineMixIn {

			@JsonProperty("free")
			@JsonDeserialize(using=JSONUtils.BoolToStringZeroOneDeserializer.class)
			abstract void setFree(boolean b);

			@JsonProperty("code")
			abstract void setIssueID(String s);

			@JsonProperty("preview")
			abstract void setPreviewID(String s);
			
			@JsonProperty("package")
			abstract void setIssuePackage(String s);

			@JsonProperty("price")
			abstract void setPrice(String string);

			@JsonProperty("pubdate")
			@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
			abstract void setPubDate(Date pubdate);
			
			@JsonProperty("groupid")
			abstract void setGroupID(String s);
			
			@JsonProperty("covertext")
			abstract void setCoverText(String s);
			
		}


		protected Context context;

		protected InputStream in;

		protected String urlPath;

		/**
		 * Stream source. get(ObjectMapper) prefers the stream whenever it is non-null, otherwise
		 * it falls back to urlPath.
		 */
		public Unmarshaller(Context ctx, InputStream in) {
			this.context = ctx;
			this.in = in;
		}

		public Unmarshaller(Context ctx, String urlPath) {
			this.context = ctx;
			this.urlPath = urlPath;
		}

		protected TreeNewsstandModelImportBridge get(ObjectMapper mapper)
				throws IOException {
			return (in != null ? get(in, mapper) : get(urlPath, mapper));
		}


		protected TreeNewsstandModelImportBridge get(InputStream in, ObjectMapper mapper)
				throws JsonParseException, JsonMappingException,
				IOException {
			return mapper.readValue(in, TreeNewsstandModelImportBridge.class);
		}

		protected TreeNewsstandModelImportBridge get(String urlPath, ObjectMapper mapper)
				throws JsonParseException, JsonMappingException,
				IOException {
			URL url = new URL(urlPath);
			return mapper.readValue(url, TreeNewsstandModelImportBridge.class);
		}

		/**
		 * Parse, I/O and mapping errors are printed and swallowed, so callers always get a model;
		 * it is an empty one when reading failed. Unknown JSON properties are ignored rather than
		 * rejected.
		 */
		public TreeNewsstandModel unmarshall() {

			ObjectMapper mapper = new ObjectMapper();
			mapper.addMixInAnnotations(Magazine.class,MagazineMixIn.class);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			TreeNewsstandModelImportBridge bridge = null;
			TreeNewsstandModel model = null;

			try {
				bridge = get(mapper);
				model = bridge;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// model is still null only if get threw, because it is assigned right after a
			// successful read.
			if(model == null)
				model = new TreeNewsstandModel();
			else {
				// Newer feeds carry a "directory" tree with an optional layout. Older ones only
				// list magazines, and each of those becomes a leaf under one root.
				if(bridge.dummyDirectory != null) {

					bridge.setTree(bridge.dummyDirectory.buildTree());
					bridge.setLayout(bridge.dummyDirectory.layout);
				}
				else {
					bridge.setupBackwardsCompatibilityTree();
				}
				
				BaseAppSecurity.AppUserCredentials appCredentials = new BaseAppSecurity.AppUserCredentials();
				// Only authenticated saved credentials replace the default ones. setCredentials
				// also notifies the model's observers.
				BaseAppSecurity.AppUserCredentials savedCredentials = BaseAppSecurity.AppUserCredentials.restore(context);
				if(savedCredentials.isAuthenticated())
					bridge.setCredentials(savedCredentials);
				
				setupMaterializedPathsAsFolderId(bridge);
			}
			return model;
		}
		
		/**
		 * Walks the tree with an explicit stack and sets each BasicTree node's id to its parent's
		 * id plus "/" plus the folder name or the file's issue id. A parent's id is set in the
		 * same iteration that pushes its children, so it is ready before any child is popped.
		 * Example: root, then folder "News", then issue "A12" gives ROOT_ID/News/A12, prefixed
		 * with the full constant.
		 */
		private void setupMaterializedPathsAsFolderId(TreeNewsstandModelImportBridge imported) {
			Tree<FileDesc>root = imported.getTree();
			Deque<Tree<FileDesc>> stack = new ArrayDeque<Tree<FileDesc>>();
			stack.addFirst(root);
			while(!stack.isEmpty()) {
				Tree<FileDesc> node = stack.removeFirst();
				for (Tree<FileDesc> t : node.getChildren()) {
					// Children without content are neither pushed nor given an id, and their
					// subtrees are skipped too.
					if(t.getContent() != null)
						stack.push(t);
				}
				String materializedPath;
				if(node.isRoot())
					materializedPath = "it.quariza.treenewsstand.entities.ROOT_ID";
				else {
					if(node.getContent().isFolderDesc())
						materializedPath = node.getParent().getNodeId() + "/" + node.getContent().getName();
					else
						materializedPath = node.getParent().getNodeId() + "/" + node.getContent().getIssueId();
				}
				if(node instanceof TreeImpl.BasicTree<?>)
					((TreeImpl.BasicTree<FileDesc>) node).setNodeId(materializedPath);
			}
		}

	}

	/**
	 * Observable holder of the newsstand state. Only setCredentials calls notifyChanged; the other
	 * setters change fields silently.
	 */
	public static class TreeNewsstandModel extends DataSetObservable {

		/**
		 * Sentinel defaults. isEmpty compares against them by identity, so a freshly set empty
		 * list or tree does not count as empty.
		 */
		public static final Tree<FileDesc> NO_TREE = new TreeImpl.BasicTree<FileDesc>();
		public static final List<Magazine> NO_DATA = new ArrayList<Magazine>();
		public static final Layout NO_LAYOUT = new Layout();

		@JsonIgnore
		private Security.Credentials credentials = new BaseAppSecurity.AppUserCredentials();
		@JsonIgnore
		private Tree<FileDesc> tree = NO_TREE;
		public List<Magazine> data = NO_DATA;
		@JsonIgnore
		private Layout layout = NO_LAYOUT;


		public Security.Credentials getCredentials() {
			return credentials;
		}


		public void setCredentials(Security.Credentials credential) {
			this.credentials = credential;
			notifyChanged();
		}


		public Tree<FileDesc> getTree() {
			return tree;
		}


		public void setTree(Tree<FileDesc> tree) {
			this.tree = tree;
		}


		public List<Magazine> getData() {
			return data;
		}


		public void setData(List<Magazine> data) {
			this.data = data;
		}


		public Layout getLayout() {
			return layout;
		}


		public void setLayout(Layout layout) {
			this.layout = layout;
		}


		/**
		 * Copies newConfig's four references into this instance without notifying observers.
		 */
		public void setup(TreeNewsstandModel newConfig) {
			setup(newConfig.getData(),newConfig.getTree(),newConfig.getLayout(),newConfig.getCredentials());

		}

		/**
		 * Builds a one-level tree with one leaf per magazine in data. Each leaf's FileDesc carries
		 * only the issue id and keeps folderDesc false, so its path uses that id.
		 */
		public void setupBackwardsCompatibilityTree() {
			// backwards compatibility creating a tree starting from data
			Tree<FileDesc> backwardsCompatibilityRoot = new TreeImpl.BasicTree<FileDesc>();
			for (Magazine m : data) {
				FileDesc magazineFD = new FileDesc(m.getIssueID());
				Tree<FileDesc> magazineNode = new TreeImpl.BasicTree<FileDesc>();
				magazineNode.setContent(magazineFD);
				backwardsCompatibilityRoot.addChild(magazineNode);
			}
			setTree(backwardsCompatibilityRoot);
		}
		
		private void setup(List<Magazine> data, Tree<FileDesc> tree, Layout layout, Security.Credentials credentials) {
			this.data = data;
			this.tree = tree;
			this.layout = layout;
			this.credentials = credentials;
		}


		public boolean isEmpty() {
			return tree == NO_TREE && data == NO_DATA;
		}
	}

	/**
	 * Describes one tree entry, either a folder or an issue file. It is filled by Jackson or from
	 * a map, and it carries an access list that isAllowed checks.
	 */
	public static class FileDesc {

		private List<String> acl = new ArrayList<String>();
		
		@JsonIgnore
		private boolean folderDesc = false;

		private String issueID;

		private String name;

		private String icon;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getIssueId() {
			return issueID;
		}

		@JsonProperty("issueID")
		public void setIssueId(String bundleId) {
			this.issueID = bundleId;
		}

		public List<String> getAcl() {
			return acl;
		}

		public void setAcl(List<String> acl) {
			this.acl = acl;
		}

		public FileDesc() {

		}

		public FileDesc(String issueID) {
			this.issueID = issueID;
		}

		/**
		 * Missing or null keys become empty strings, as getStringNotNull returns "" for them. An
		 * "acl" value must be an Object[] of strings, or the casts fail.
		 */
		public FileDesc(Map<String, Object> m) {
			name = getStringNotNull(m, "name");
			issueID = getStringNotNull(m, "issueID");
			icon = getStringNotNull(m, "icon");
			if (m.containsKey("acl")) {
				Object[] aclArray = (Object[]) m.get("acl");
				for (int i = 0; i < aclArray.length; i++) {
					acl.add((String)aclArray[i]);
				}
			}

		}


		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
		private String getStringNotNull(Map<String, ?> m, String key) {
			String out = "";
			Object val = m.get(key);
			if (val != null)
				out = val.toString();
			return out;
		}

		
		public boolean isFolderDesc() {
			return folderDesc;
		}

		public void setFolderDesc(boolean folderDesc) {
			this.folderDesc = folderDesc;
		}

		/**
		 * An empty access list admits any credentials. Otherwise the credentials' permission must
		 * appear in the list, for example acl ["gold"] admits only credentials whose permission is
		 * "gold".
		 */
		public boolean isAllowed(Security.Credentials c) {
			return (getAcl().isEmpty() ? true : (getAcl()).contains(c.getPermission()));
		}
	}
	
	public static class Layout {

		@JsonProperty("cellHeight")
		protected int cellHeight;

		@JsonProperty("headerBackground")
		protected String headerBackground;

		@JsonProperty("headerBackgroundColor")
		protected String headerBackgroundColor;

		@JsonProperty("title")
		protected String title;

		@JsonProperty("categoriesBackgroundPortrait")
		protected String categoriesBackgroundPortrait;

		@JsonProperty("categoriesBackgroundColor")
		protected String categoriesBackgroundColor;

	}

}
