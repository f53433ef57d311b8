/*
 * Maps dot-separated subject names onto a tree of Subject nodes under an unnamed root, one node
 * per segment. createSubject and findSubject walk the name recursively, cutting one segment per
 * call at the configured separator and descending through getChild; creation makes each missing
 * node, lookup fails or stops early. Public entry points synchronize on the tree.
 */
package progress.message.zclient;

import progress.message.client.ENotImplemented;

public class SubjectTree {
    private Subject root;

    SubjectTree() {
	if (!SessionConfig.CONFIGURED){
	    // load the session configuration on first use
	    SessionConfig.sessionLoadConfig();
	}
	root = new Subject();
    }

    public synchronized Subject addSubjectName(String subjectname) {
	return createSubject(subjectname,root,0);
    }
    
    private Subject createSubject(String subjectname,
				  Subject currentNode,
				  int index) {
	Subject result = null;
	try {
	    boolean last = false; 
	    int dot = subjectname.indexOf(SessionConfig.defaultDOT,index);
	    // With no separator left, the rest is the final segment; a trailing separator, as in "a.",
	    // yields one more empty segment.
	    if (dot<0) {
		last = true;
		dot = subjectname.length(); 
	    }
	    String subjectnameSeg = subjectname.substring(index,dot);
	    result = currentNode.getChild(subjectnameSeg);
	    if (result==null){
		result = new Subject(subjectnameSeg,currentNode);
	    } 
	    if (!last) {
		result = createSubject(subjectname,result,dot+1);
	    }
	}
	catch (Exception e){
	}
	// Also reached after a swallowed exception, returning the deepest node resolved before it, or
	// null.
	return result;
    }

    private Subject findSubject(String subjectname,
				Subject currentNode,
				int index,
				boolean exact) {
	Subject result = null;
	try {
	    boolean last = false;
	    int dot = subjectname.indexOf(SessionConfig.defaultDOT,index);
	    if (dot<0) {
		last = true;
		dot = subjectname.length();
	    }
	    String subjectnameSeg = subjectname.substring(index,dot);
	    result = currentNode.getChild(subjectnameSeg);
	    if (result==null){
		// With only "a" stored, "a.b" gives null when exact and node "a" otherwise.
		if (exact) return null ;
		else return currentNode;
	    }
	    if (!last) {
		return findSubject(subjectname,result,dot+1,exact);
	    }
	}
	catch (Exception e){
	}
	return result;
    }

    public synchronized Subject getExactSubjectNode(String subjectname){
	return findSubject(subjectname,root,0,true);
    }

    public synchronized Subject getRoot(){
	return root;
    }

    public synchronized Subject getSubjectNode(String subjectname){
	return findSubject(subjectname,root,0,false);
    }

    public Message serialize(){
	throw new ENotImplemented("SubjectTree.serialize");
    }

    public static void unserialize(Connection con, Message msg){
	throw new ENotImplemented("SubjectTree.unserialize()");
    }
}
