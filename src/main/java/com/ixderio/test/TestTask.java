package com.ixderio.test;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.Log;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.IConfigMgr;

import java.util.Vector;

/**
 * This task does basic CRUD and other regular operations on the
 * application's persistent data source. It can be used for testing
 * the configuration manager.<br><br>
 * This class is set up to edit the Test data model.
 * 
 */
public class TestTask extends RMIUnicastRemoteObject implements ITestTask {
	public TestTask () throws APIException {}
	
	/**
	 * Creates one item, reads it back by key and prints the lists before and after. A null itemKey
	 * means a generated key is used. The changes are saved only by the final _shutdown call.
	 */
	public void addTest (String itemKey, String itemName, String itemText) throws APIException {
		IConfigMgr  cfgMgr = (IConfigMgr)  APIFactory.standardCreate (IConfigMgr .class);
		
		TestData    newData = new TestData ();
		// An empty TestData matches every item. It is narrowed by name further down, once the new
		// item exists.
		TestData matchData = new TestData ();
		
		// Find all current Testing Items
		_findAndPrint (cfgMgr, matchData, "All Items");
		
		// Create simple model object
		if (itemKey == null)
			newData.generateKey();
		else
			newData.setKeyID (itemKey);
		
		newData.setKeyName (itemName);
		newData.setText (itemText);
		
    // Save the object
    cfgMgr.set (newData);
		
    // Get object stored in cfgMgr
    TestData retData = (TestData) cfgMgr.get (newData.getKeyID());
    
    // Test object comparison - this just shows Java comparison, not much
    // you can do with it (especially in distributed environment)
    if (retData == newData)
    	System.out.println ("Get / set objects are the same instance.");
    else if (retData.equals (newData))
    	System.out.println ("Get / set objects match (but are different instances).");
    else {
    	System.out.println ("Get / set objects do not match:");
    	System.out.println ("New Data:");
    	_printItem (newData);
    	System.out.println ("\nGot Data:");
    	_printItem (retData);
    	System.out.println ("");
    }
		
		// Create match object for new data
		matchData.setKeyName(itemName);
		
    // Find all current Testing Items (including data created already)
		_findAndPrint (cfgMgr, matchData, "Matching Items");
		// A fresh empty TestData is needed here because matchData now carries a name and would no
		// longer match all items.
		_findAndPrint (cfgMgr, new TestData (), "All Items");
		
		// SHUT IT DOWN!
		_shutdown (cfgMgr);
	}
	
	/**
	 * Change the item named containerText; it is created if it doesn't exist.
	 * <pre>
	 *  textItem1 null      changeType = text to assign to the container item
	 *  changeType 'color'  textItem1 = first color; textItem2 = second color (optional)
	 *  otherwise           changeType = index at which the items named textItem1 and
	 *                      textItem2 (optional) are inserted as children
	 * </pre>
	 */
	public void changeTest (String containerText, String changeType, String textItem1, String textItem2)
		throws APIException
		{
		// The stored container item is changed, not a copy, and every branch writes it back with
		// set before the closing save.
		IConfigMgr  cfgMgr   = (IConfigMgr) APIFactory.standardCreate (IConfigMgr .class);
		
		// Display current data information
		_findAndPrint (cfgMgr, new TestData (), "All Items (before)");
		
		// Find or create item users want to change
		TestData containerData = _getOrCreate (cfgMgr, containerText);

		if (textItem1 == null) { //  set text attribute using the container item specified
			containerData.setText(changeType);
			cfgMgr.set (containerData);
		}
		 // set color attribute of container item
		else if (changeType.equals ("color")) {
			if (containerData.getColors() == null)
				containerData.setColors (new VectorOfString());
			if (textItem1 != null)
				containerData.getColors().add (textItem1);
			if (textItem2 != null)
				containerData.getColors().add (textItem2);
			cfgMgr.set (containerData);
		}
		else { // attach other items as children
			 // changeType gives the insertion index; defaults to 0 if not a number
			int insertIndex = 0;
	  	// parseInt throws on null or non-numeric text, and the empty catch then keeps the index at
	  	// 0.
	  	try { insertIndex = Integer.parseInt (changeType); }
	  	catch (Throwable t) {}

	    // Find or create the child element
	  	TestData otherData = _getOrCreate (cfgMgr, textItem1);

    		// make sure containerData can hold children
    	  if (containerData.getChildren() == null)
    		  containerData.setChildren (new TestData.VectorOf());

    	  // The index must lie between 0 and the current child count. The post-increment puts the
    	  // second child right after the first, e.g. "2" inserts at 2 and 3.
    	  containerData.getChildren().add (insertIndex++, otherData);

    	  if (textItem2 != null) { // optional second child
    	  	otherData = _getOrCreate (cfgMgr, textItem2);
    	  	containerData.getChildren().add (insertIndex++, otherData);
    	  }

    	  // Save changes
    	  cfgMgr.set (containerData);
	  }
		
    // Display current data information
    _findAndPrint (cfgMgr, new TestData (), "\nAll Items (after)");
    
    // SHUT IT DOWN!
		_shutdown (cfgMgr);
	}
	
	/**
	 * changeType "1" sets friend, "M" appends to manyRef and "M1" sets oneRef. Any other value, or
	 * a null that throws first, changes no reference. Both items are fetched or created before the
	 * type is checked.
	 */
	public void refTest (String changeType, String containerText, String attachText)
		throws APIException
		{
		IConfigMgr  cfgMgr = (IConfigMgr) APIFactory.standardCreate (IConfigMgr.class);
		
		// Display current data information
		_findAndPrint (cfgMgr, new TestData (), "All Items (before)");
		
		TestData containerData = _getOrCreate (cfgMgr, containerText);
		TestData otherData = _getOrCreate (cfgMgr, attachText);

	  if (changeType.equals ("1")) {
	  	containerData.setFriend (otherData);
	    otherData = (TestData) cfgMgr.set (containerData);
	  } else if (changeType.equals ("M")) {
	  	// Must check for null to add to manyRef (and must add manually -- setManyRef would remove others)
	  	Vector v = containerData.getManyRef();
	  	if (v == null) {
		    containerData.setManyRef (new BaseData.VectorOf());
		    v = containerData.getManyRef();
	  	}
	  	v.add (otherData);
	  	otherData = (TestData) cfgMgr.set (containerData);
	  } else if (changeType.equals ("M1")) {
	  	containerData.setOneRef (otherData);
	    otherData = (TestData) cfgMgr.set (containerData);
	  }
		
    // Display current data information
    _findAndPrint (cfgMgr, new TestData (), "\nAll Items (after)");
    
    // SHUT IT DOWN!
		_shutdown (cfgMgr);
	}
	
	/**
	 * Every item whose name matches is deleted in one deleteMany call by key. With no match,
	 * itemName itself is passed to delete as a key.
	 */
	public void deleteTest (String itemName) throws APIException {
		IConfigMgr  cfgMgr = (IConfigMgr) APIFactory.standardCreate (IConfigMgr.class);
		Vector   v;
		
		System.out.println ("\nDELETING DATA\n");
		
		// Find items to be deleted
		TestData matchData = new TestData ();
		_findAndPrint (cfgMgr, matchData, "All Items");
		
		matchData.setKeyName(itemName);
		_findAndPrint (cfgMgr, matchData, "Items to be Deleted");
		
		// Delete new data
		v = cfgMgr.find (matchData);
		
		if (v.size() > 0) {
			// DELETE MANY for bulk deletion
			VectorOfString  ents = new VectorOfString();
			for (int loop = 0; loop < v.size(); loop++) {
				TestData aData = (TestData) v.get (loop);
				ents.add (aData.getKeyID());
			}
			
			// The keys are collected first so that a single bulk call removes every match.
			cfgMgr.deleteMany (ents);
		} else {
			// DELETE - for single deletion
			System.out.println ("Nothing to delete -- trying anyway to see if we get an error!");
			cfgMgr.delete (itemName);
		}
		
		// Find all data
		_findAndPrint (cfgMgr, new TestData (), "All Items");
		
		// SHUT IT DOWN!
		_shutdown (cfgMgr);
	}
	
	/**
	 * Get details of items matching itemName
	 */
	public void statusTest (String itemName) throws APIException {
		// Only reads the data and never calls _shutdown, so nothing is saved.
		IConfigMgr  cfgMgr = (IConfigMgr) APIFactory.standardCreate (IConfigMgr.class);
		
		if (itemName == null) {
			_findAndPrint (cfgMgr, new TestData (), "All Items");
		} else {
			TestData matchData = new TestData ();
			matchData.setKeyName (itemName);
			_printDetail (cfgMgr, matchData);
		}
	}

	/**
	 * Get details of items matching specific data
	 */
	public void findTest (String itemText, String itemChildText, String itemFriendText) throws APIException {
		// Fields left unset on the match object do not narrow the search. Child and friend
		// conditions are added only when their text is given.
		IConfigMgr  cfgMgr = (IConfigMgr) APIFactory.standardCreate (IConfigMgr.class);
		
		_findAndPrint (cfgMgr, new TestData (), "All items");
		
		// Create match object for new data
		TestData matchData = new TestData ();
		
		matchData.setText (itemText);
		
		if (itemChildText != null) {
			// Create child testing item
			TestData  childData = new TestData ();
			childData.setText (itemChildText);
			
			// Connect child to match item
			matchData.setChildren (new TestData.VectorOf());
			matchData.getChildren().add (childData);
		}
		
		if (itemFriendText != null) {
			// Create friend testing item
			TestData  friendData = new TestData ();
			friendData.setText (itemFriendText);
			
			matchData.setFriend (friendData);
		}
		
    _findAndPrint (cfgMgr, matchData, "\nItems Matched");
	}
	
	/**
	 * Find all items matching matchData object and print out a report.
	 */
	private Vector _findAndPrint (IConfigMgr  cfgMgr, TestData matchData, String displayTitle) throws APIException {
		String      colorNames;
		String      childNames;
		String      parentNames;
		String      manyRefNames;
		String      friendName;
		String      oneRefName;
		TestData itemData;
		Vector      v = cfgMgr.find (matchData);
		
		System.out.println (displayTitle);
		System.out.println ("Change Stamp: " + cfgMgr.lastChanged());
		
		System.out.println ("--------- name - text; colors; friend; parents; children; oneRef; manyRefs ---------");
		
		if (v != null) {
			for (int loop = 0; loop < v.size(); loop++) {
				itemData = (TestData) v.get (loop);
				
				if (itemData.getFriend() != null)
					friendName = itemData.getFriend().getKeyName();
				else
					friendName = new String();
				
				if (itemData.getOneRef() != null)
					oneRefName = itemData.getOneRef().getKeyName();
				else
					oneRefName = new String();
				
				childNames    = _getItemChildNames (itemData);
				parentNames   = _getItemParentNames (itemData);
				manyRefNames  = _getItemManyRefNames (itemData);
				colorNames    = _getItemColorNames (itemData);
				
				System.out.println (itemData.getKeyName()  + " - " +
									itemData.getText ()    + "; " +
									colorNames                   + "; " +
									friendName                  + "; " +
									parentNames                  + "; " +
									childNames                  + "; " +
									oneRefName                    + "; " +
									manyRefNames);
			}
		}
		
		System.out.println ();
		
		return v;
	}
	
	private Vector _printDetail (IConfigMgr  cfgMgr, TestData matchData) throws APIException {
		TestData itemData;
		Vector      v = cfgMgr.find (matchData);
		
		if (v != null) {
			for (int loop = 0; loop < v.size(); loop++) {
				itemData = (TestData) v.get (loop);
				System.out.println (itemData.getKeyName() + " - " + itemData.getText ());
				_printDeep (itemData);
			}
		}
		
		System.out.println ();
		
		return v;
	}
	
	/**
	 * Recursively print the children attribute until the depth limit is hit.
	 */
	private void _printDeep (TestData itemData) throws APIException {
		// Any APIException at this level is reported as the depth limit and ends only this branch.
		// Other exceptions are logged and not rethrown.
		try {
			System.out.println ("   " + itemData.getKeyName());
			
			Vector  v = itemData.getChildren();
			if (v != null)
				for (int loop = 0; loop < v.size(); loop++)
					_printDeep ((TestData) v.get (loop));
		} catch (APIException ae) {
			System.out.println ("Hit Depth Limit!!");
		} catch (Exception e) {
			Log.log (ApplicationMessages.EXCEPTION, e);
		}
	}
	
	/**
	 * Print item data to standard out.
	 */
	private void _printItem (BaseData item) {
		System.out.println ("Key: " + item.getKeyID());
		System.out.println ("Name: " + item.getKeyName());
	}
	
	/**
	 * Save the configuration manager's changes
	 */
	private void _shutdown (IConfigMgr  cfgMgr) throws APIException {
		// Each test that changes data ends here. statusTest and findTest never call it.
		cfgMgr.save();
	}


	/**
	 * Find item with given name and return first item; if none exist, create one.
	 */
	private TestData _getOrCreate (IConfigMgr  cfgMgr, String item) throws APIException {
		TestData  returnData;
		
		// Match data
		TestData  matchContainerData = new TestData ();
		matchContainerData.setKeyName (item);
		
		// Match data to itemName name
		Vector v = cfgMgr.find (matchContainerData);
		
		// If v contains items, get first one to return.  If not, create it and return it
		if (v.size() > 0) {
			System.out.println ("Got item: " + item);
			returnData = (TestData) cfgMgr.get (((TestData) v.get (0)).getKeyID());
		} else {
			System.out.println ("Created item: " + item);
			
			returnData = new TestData ();
			
			returnData.setKeyName (item);
			returnData.generateKey();
			returnData = (TestData) cfgMgr.set (returnData);
		}
		
		return returnData;
	}

	/**
	 * Get names of children of this test item
	 */
	private String _getItemChildNames (TestData item)
	throws APIException {
		// Each name is followed by ", ", so children A and B give "A, B, " and no children give an
		// empty string. The other name helpers follow the same format.
		String    names = new String();
		BaseData thisChild;
		Vector    v = item.getChildren();
		
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				thisChild = (BaseData) v.get (i);
				names += thisChild.getKeyName() + ", ";
			}
		}
		
		return names;
	}

	/**
	 * Get names of colors for this test item
	 */
	private String _getItemColorNames (TestData item)
	throws APIException {
		String    names = new String();
		String thisColor;
		Vector    v = item.getColors();
		
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				thisColor = (String) v.get (i);
				names += thisColor + ", ";
			}
		}
		
		return names;
	}

	/**
	 * Get names of parents of this test item
	 */
	private String _getItemParentNames (TestData item)
	throws APIException {
		String    names = new String();
		BaseData thisParent;
		Vector    v = item.getParents();
		
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				thisParent = (BaseData) v.get (i);
				names += thisParent.getKeyName() + ", ";
			}
		}
		
		return names;
	}

	/**
	 * Get names of items in the manyRef attribute of this test item
	 */
	private String _getItemManyRefNames (TestData item)
	throws APIException {
		String    names = new String();
		BaseData thisManyRef;
		Vector    v = item.getManyRef();
		
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				thisManyRef = (BaseData) v.get (i);
				names += thisManyRef.getKeyName() + ", ";
			}
		}
		
		return names;
	}
}
