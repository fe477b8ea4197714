package com.lorvozo.mmc.net.data;

import com.lorvozo.mmc.net.MMCService;

import java.io.Serializable;
import java.util.Stack;

/**
 * Builds a query path as a stack of text fragments. toString joins them in push order, and back()
 * removes the last fragment pushed, which is not always a whole path level.
 */
public class Path implements Serializable {
	
	private Stack stack = new Stack();
	
	private boolean verbose;
	
	public Path() {
		setRoot();
	}
	
	public Path(String root) {
		setRoot(root);
	}
	
	/**
	 * Verbose toggler
	 * 
	 * When enabled, it logs the full path each time 
	 */
	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public static Path parse(String path) {
		PathParser parser = new PathParser();
		return parser.parse(path);
	}
	
	/**
	 * Drops every earlier fragment and restarts from the root, adding a leading "/" when missing:
	 * "items" becomes "/items". Null is rejected.
	 */
	public Path setRoot(final String root) {
		if (root == null) {
			throw new IllegalArgumentException("root can't be null");
		}
		stack.removeAllElements();
		String root_ = !root.startsWith("/") ? "/" + root : root;
		stack.push(root_);
		log();
		return this;
	}
	
	public Path setRoot() {
		return setRoot("/");
	}

	//structure query
	
	/**
	 * Creates a wildcard expression to list all the first-order children
	 * of the node
	 */
	public Path listChildren() {
		return concat("/element(*,bwb:item)");
	}
	
	/**
	 * Creates a wildcard expression to list all the first-order children
	 * of the node filtering by the desired type
	 */
	public Path listChildren(final String type) {
		return concat("/element(*, " + type + ")");
	}
	
	/**
	 * Creates an expression to query the values of a given attribute,
	 * adding a separator when the path doesn't end with one.
	 */
	public Path listValues(final String attrName) {
		String attrFull = "@" + attrName;
		// Checks the whole joined path: "/a" gives "/a/@title", and "/a/" gives "/a/@title".
		String newAttrFull = toString().endsWith("/") ? attrFull : "/" + attrFull;
		return concat(newAttrFull);
	}
	
	/**
	 * Creates a wildcard expression to star the next level with the default BWB:ITEM type
	 */
	public Path starNextLevel() {
		// Adds a separator only when the last fragment lacks one: "/a" becomes
		// "/a/element(*,bwb:item)/", and "/" becomes "/element(*,bwb:item)/".
		return stack.peek().toString().endsWith("/") ? concat("element(*,bwb:item)/") : concat("/element(*,bwb:item)/");
	}
	
	/**
	 * Creates a wildcard expression to star the next level with the desired type
	 */
	public Path starNextLevel(final String type) {
		String itemBwb = "element(*, " + type + ")";
		return stack.peek().toString().endsWith("/") ? concat(itemBwb+"/") : concat("/" + itemBwb + "/");
	}
	
	/**
	 * Appends the given number of wildcard levels with the default BWB:ITEM type
	 */
	public Path starLevels(final int levelCount) {
		// The separator and each level are pushed as separate fragments, so back() undoes them one
		// at a time. A count of zero or less pushes no level but may still push "/".
		if (!stack.peek().toString().endsWith("/")) {
			stack.push("/");
		}
		for (int i = 0; i < levelCount; i++) {
			stack.push("element(*,bwb:item)/");
		}
		return this;
	}
	
	public Path filterNextLevelByType(String name, String type) {
		String expression = "element(" + (name != null ? name : "*") + ", " + type + ")";
		if(!toString().endsWith("/")){
			expression = "/"+ expression;
		}
		return concat(expression);
	}
	
	public Path filterByProperty(Filter filter){
		StringBuffer expression = new StringBuffer();
		expression.append("[@");
		expression.append(filter.name);
		// condition is an index into Filter.SYMBOLS, so it must lie within that array. The value
		// is appended exactly as given.
		expression.append(Filter.SYMBOLS[filter.condition]);
		expression.append(filter.value);
		expression.append("]");
		return concat(expression.toString());
	}
	
	public Path filterByProperty(Filter[] filters){
		// A null or empty array leaves the path unchanged. Two filters produce one predicate of
		// the form [@a<op>x and @b<op>y].
		if(filters != null && filters.length > 0){
			StringBuffer expression = new StringBuffer();
			expression.append("[");
			for (int i = 0; i < filters.length; i++) {
				if(i != 0){
					expression.append(" and ");
				}
				expression.append("@");
				expression.append(filters[i].name);
				expression.append(Filter.SYMBOLS[filters[i].condition]);
				expression.append(filters[i].value);
			}
			expression.delete(expression.length()-1, expression.length()-1);
			expression.append("]");
			return concat(expression.toString());
		}else{
			return this;
		}
	}
	
	public Path filterTag(String tag, String value){
		// The leading space keeps the predicate apart from the previous fragment.
		String expression = " " + "[@" +tag+" = '"+ value+"']";
		return concat(expression);
	}
	
	public Path enter(String localname){
		// Inserts "/" only when needed: "/a" plus "b" gives "/a/b", and "/" plus "b" gives "/b".
		return toString().endsWith("/") ? concat(localname) : concat("/"+localname);
	}
	
	public Path orderBy(String attr){
		return concat(" order by @" + attr);
	}
	
	/**
	 * @see listValues()
	 */
	public Path getAttributeValues(final String attrName) {
		return concat("@" + attrName);
	}

	/**
	 * Move the path one level up
	 */
	public Path back(){
		// Popping the root leaves the stack empty. starNextLevel and starLevels then throw
		// EmptyStackException from peek.
		stack.pop();
        log();
        return this;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < stack.size(); i++) {
			buf.append(stack.elementAt(i).toString());
		}
		return buf.toString();
	}
	
	public Path concat(String expr) {
		// Every concat is exactly one step that back() can undo.
		stack.push(expr);
        log();
        return this;
	}
	
	public Path match(String attrName, String value) {
		stack.push(" [jcr:like(@" + attrName + ", '" + value +"')]");
        return this;
	}

	
	/**
	 * Logs the full joined path, and only when verbose is set.
	 */
	private void log() {
		if (verbose) {
			MMCService.log.d(toString());
		}
	}
	
	private static class PathParser {

		public Path parse(final String path) {
			Path container = new Path();
			if (path.indexOf("/") != -1) {
				container.setRoot(path);
				return container;
			}
			String[] steps = path.split("/");
			for (int i=0; i<steps.length; i++) {
				if (steps[i].length() == 0) {
					if (i != 0) {
						container.starNextLevel();
					}
					continue;
				}
				container.enter(steps[i]);
			}
			return container;
		}
		
	}
}
