/*
 * Builds HTML drug-interaction reports from a CGDB graph, moving over vertices with CGCursor
 * objects that follow value links, parent links and typed children. setParameters resets the
 * shared buffers, then sends a single id to getSimpleReport and several ids to
 * crossInteractionsReport. Both paths collect interactions by walking group, interaction, other
 * group and drug vertices into five lists indexed by importance level, then render each non-empty
 * level as a heading plus a menu of links. The single report appends to the header and content
 * fields, while the cross report uses a local header and removes repeated pairs before rendering.
 * Level headings come from m_importance, which the constructor fills once.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class InteractionsHtmlModel extends HtmlModel {
	
	/**
	 * Graph every cursor in this class is opened on; the constructor must set it before
	 * setImportanceInfo runs.
	 */
	private CGDB database;
	/**
	 * Finished HTML returned by generateHTML, replaced on each setParameters call.
	 */
	private StringBuffer text;
	/**
	 * Scratch buffers for the single-drug report: header gathers trade-name and combo notes,
	 * content gathers the interaction sections.
	 */
	private StringBuffer content,header;
	
	
	/**
	 * m_importance is a field initializer, so it already exists when setImportanceInfo fills it
	 * here.
	 */
	public InteractionsHtmlModel(	CGDB database) {
			this.database = database;
			text = new StringBuffer();
			setImportanceInfo();
	}

	/**
	 * Returns whatever the last setParameters built, or an empty string before the first call.
	 */
	protected String generateHTML() {
		return text.toString();
	}

	protected String generateTitle() {
		//do nothing
		return null;
	}
	
	/**
	 * header and content are recreated before the report runs because singleSorted, getComponents
	 * and standardInteraction append to these fields.
	 */
	public void setParameters(Vector<Integer> node_ids){
		header = new StringBuffer();
		content = new StringBuffer();
		clearAll();
		text = new StringBuffer();
		
		if (node_ids.size()==1){//single node		
			text.append(getSimpleReport(node_ids.elementAt(0)));	
		}
		else{//more then one drug	
		    // Sorts the caller's vector in place, so the cross report walks drugs in ascending id
		    // order and pairs them in that order.
		    Collections.sort(node_ids);
			text.append(crossInteractionsReport(node_ids));
		}
	}
	
	
	/**
	 * Resolves id to drug vertices, fills the header and content fields, and returns them wrapped
	 * in the content div.
	 */
	public String getSimpleReport(int id){
		//<div id="content"> <div class="inx_info"> </div> </div>
		Vector<String> trade_names = new Vector<String>();
		CGCursor tmp_cursor = new CGCursor(database, id);
		CGCursor cursor = new CGCursor(database, id);
		ArraySet added_components = new ArraySet();
		
		// A value of 0 means the vertex refers to nothing, so the id itself and each of its sorted
		// children are resolved, and trade names are gathered into one sentence.
		if (tmp_cursor.getVertex().value==0){//no reference: walk the sorted children
			singleSorted(id, trade_names, added_components);
			Vector<CGVertex> sorted = new Vector<CGVertex>();
			cursor.getVertices(sorted, "sorted");
			
			for (int i=0;i<sorted.size();i++){
				singleSorted(sorted.elementAt(i).id, trade_names, added_components);
			}	
		}
		else{
			// With a reference, trade_names is null, so singleSorted writes any trade-name
			// sentence straight into the header.
			singleSorted(id, null,added_components);
		}
		if (trade_names.size() > 0){
			// The name is read from the vertex that id's value points to, following one more value
			// link when that name is empty.
			CGCursor target_cursor = new CGCursor(database, cursor.getVertex().value);
			StringBuffer tmp_header = new StringBuffer();
			String name = target_cursor.getVertex().toString();
			
			if (name.length()==0){
				CGCursor ox = new CGCursor(database, target_cursor.getVertex().value);
				name = ox.getVertex().toString();
			}
			for (int i=0;i<trade_names.size();i++){
	 			tmp_header.append(trade_names.elementAt(i).toString());
	 			
	 			if (i!=trade_names.size() - 1)
	 				tmp_header.append(", ");
	 		}
			
			// insert(0) puts the trade-name sentence ahead of the combo notes getComponents
			// already appended.
			header.insert(0, "<div class='inx_info'>" +name+ "  is trade name for the drug(s): " +tmp_header+ ".</div>");
		}
		
		// content is still empty only when no standardInteraction call found an interaction.
		if (content.length() == 0){
			CGCursor target_cursor = new CGCursor(database, cursor.getVertex().value);
			String name = target_cursor.getVertex().toString();
			
			if (name.length()==0){
				CGCursor ox = new CGCursor(database, target_cursor.getVertex().value);
				name = ox.getVertex().toString();
			}
			
			content.append("<div class='inx_not_found'>" +name + " VS.No interactions found between selected drugs. Use standard multiple medications precautions.</div>");
		}
		
		return "<div id='content'>" + header + content + "</div>";
	}
	
	/**
	 * Follows id's value to its target and chooses by vertex type: a drug is checked directly, a
	 * trade name is reported and then replaced by its parent drug, and a component is checked
	 * through its own value.
	 */
	public void singleSorted(int id, Vector<String> trade_names, ArraySet added){
		CGCursor cursor = new CGCursor(database, id);
		int target = cursor.getVertex().value;
		CGCursor target_cursor = new CGCursor(database, target);
		String vertex_type = target_cursor.getVertex().getVertexType();
		
		if (vertex_type.equals("drug")){
			standardInteraction(target);
			getComponents(target_cursor, added);
		}
		else if (vertex_type.equals("trade name") || vertex_type.equals("canadian trade name")){
			// A null list means the sentence is written now; otherwise the parent drug's name is
			// collected for the combined sentence in getSimpleReport.
			if (trade_names==null)
				header.append(getTradeNameText(target, vertex_type));
			else{
				CGCursor up_cursor = new CGCursor(database, target);
				up_cursor.goUp();
				String real_name = up_cursor.getVertex().toString();
				trade_names.addElement(real_name);
			}	
			// Moving to the parent reaches the drug the trade name belongs to, whose id then
			// drives the interaction and component checks.
			target_cursor.goUp();//real drug	
			target = target_cursor.getVertex().id;
			standardInteraction(target);
			getComponents(target_cursor, added);
		}
		else if (vertex_type.equals("component")){
			standardInteraction(target_cursor.getVertex().value);
		}
		
	}
	
	
	/**
	 * Lists the component children of the drug under the cursor as a combo note and checks each
	 * component's interactions once per report.
	 */
	public void getComponents(CGCursor target_cursor, ArraySet added){
		Vector<CGVertex> components = new Vector<CGVertex>();
		target_cursor.getVertices(components, "component");
		
		if (components.size()>0){
			String comp = "<div class='inx_info'>" + getDrugName(target_cursor) + " is a combo drug, and has the following components: ";
			
			for (int i=0;i<components.size();i++){
				// The added set spans the whole report, so a component shared by two selected
				// drugs gets its interaction section only once, while its name is still listed for
				// both.
				if (!added.contains(new Integer(components.elementAt(i).value))){
					added.add(new Integer(components.elementAt(i).value));
					standardInteraction(components.elementAt(i).value);
				}
				CGCursor cursor = new CGCursor(database, components.elementAt(i).value);
				String name = cursor.getVertex().toString() ;
				comp+=name;
					
				if (i!=components.size()-1)
					comp+=", ";
			}
			header.append(comp + ".</div>");
		}	
	}
	
	public String getDrugName(CGCursor target_cursor){
		return target_cursor.getVertex().toString();
	}
	
	/**
	 * Builds a sentence naming the trade name and its parent drug, with wording chosen by
	 * vertex_type.
	 */
	public String getTradeNameText(int id, String vertex_type){
		String result = "<div class='inx_info'>";
		CGCursor cursor = new CGCursor(database, id);
		result+= cursor.getVertex().toString();
		
		if (vertex_type.equals("canadian trade name"))
			result+=" is Candiadian Trade Name for the drug ";
		else
			result+=" is Trade Name for the drug ";
		cursor.goUp();
		String real_name = cursor.getVertex().toString();
		result+= real_name + "</div>";
		return result;
	}
	
	/**
	 * Returns the name of the vertex that id's value points to; a component vertex points at the
	 * drug it stands for.
	 */
	public String getComponentName(int id){
		CGCursor cursor = new CGCursor(database, id);
		CGCursor ref_cursor = new CGCursor(database, cursor.getVertex().value);
		return ref_cursor.getVertex().toString();
	}
	
	/**
	 * Same lookup as getComponentName, used for the name a sorted or selected vertex refers to.
	 */
	public String getSortedName(int id){
		CGCursor cursor = new CGCursor(database, id);
		CGCursor up_cursor = new CGCursor(database, cursor.getVertex().value);
		return up_cursor.getVertex().toString();
	}

	
	/**
	 * Number of importance lists; level indexes stored on interaction vertices must fall in 0 to
	 * 4.
	 */
	private final int IMPORTANCE_LEVEL_COUNT = 5;
	
	/**
	 * Level headings in the order of the info vertices; index i is the heading for importance
	 * level i.
	 */
	Vector<String> m_importance = new Vector<String>();
	
	public void setImportanceInfo(){
		// Info vertices under the INTERACTIONS bookmark without an html child are skipped, so each
		// heading's index is its position among those that have one.
		CGCursor cursor = new CGCursor(database, database.getBookmark("INTERACTIONS"));
		Vector<CGVertex> import_info = new Vector<CGVertex>();
		cursor.getVertices(import_info, "info");
		for (int i=0;i<import_info.size();i++){
			CGCursor cursor2 = new CGCursor(database, import_info.elementAt(i).id);
			if (cursor2.goToFirstChild("html")){
				String info = cursor2.getVertex().toString();
				m_importance.addElement(info);
			}
		}
	}
	
	/**
	 * Collects id's interactions, sorts each level and appends a VS. block to content.
	 */
	public void standardInteraction(int id){
		String drug_name;
			Vector<Vector<INTERACTION>> importance_vector = new Vector<Vector<INTERACTION>>();
			importance_vector = loadImportanceVector(id, importance_vector, true);
			CGCursor cursor = new CGCursor(database, id);
			
			// For a component the displayed name comes from the drug it points to, not from the
			// component vertex.
			if (cursor.getVertex().getVertexType().compareTo("component")!=0)
				drug_name = cursor.getVertex().toString();
			else
				drug_name = getComponentName(id);
				
			String h1 = "<div class='inx_vs'>" + drug_name + " VS. </div>";
			String h2 = 	"<menu class='inx_menu'>";
			
			int inx_count = 0;
			String tmp_content="";
			for (int i=0;i<importance_vector.size();i++){
				Vector<INTERACTION> v = importance_vector.elementAt(i);
				if (v.size()>0){
					// Headings are looked up by level index, so m_importance needs an entry for
					// every level that has interactions.
					tmp_content+="<div class='inx_class'>" + m_importance.elementAt(i).toString()+"</div>" ;
					tmp_content+=h2;
					Collections.sort(v, new InteractionComparator());//sort interaction by name
					for (int j=0;j<v.size();j++){
						// The first item of each menu gets class 'first'.
						if (j!=0)
							tmp_content+="<li>"+createSingleInxLink(v.elementAt(j), drug_name, i)+"</li>";
						else
							tmp_content+="<li class='first'>"+createSingleInxLink(v.elementAt(j), drug_name, i)+"</li>";
					}
					tmp_content+="</menu>";
					inx_count+=v.size();
				}
			}
			// A drug with no interactions adds nothing, which keeps the empty-content check in
			// getSimpleReport valid.
			if (inx_count>0)
				content.append(h1+tmp_content);
	}
	
	
	public void checkGroup(int id, Vector<Vector<INTERACTION>> importance_vector, String first_drug, int first_drug_id){//generate vector of interactions per group
		CGCursor cursor = new CGCursor(database, id);
		Vector<CGVertex> interactions = new Vector<CGVertex>();
		cursor.getVertices(interactions, "interaction");
		for (int i=0;i<interactions.size();i++){//foreach interaction
			checkInteraction(interactions.elementAt(i).value, id, importance_vector,first_drug, first_drug_id);
		}
	}
	
	/**
	 * Adds one entry per drug in the group on the other side of interaction id, stored under the
	 * interaction's importance level.
	 */
	public void checkInteraction(int id, int group_id, Vector<Vector<INTERACTION>> importance_vector,String first_drug,  int first_drug_id){
		CGCursor cursor = new CGCursor(database, id);
		Vector<CGVertex> groups = new Vector<CGVertex>();
		cursor.getVertices(groups, "group");
		// The interaction is expected to have at least one group child, and a second one when the
		// first equals group_id; with groups 10 and 20 and group_id 10, the drugs are read from
		// group 20.
		int co_inx_id = groups.elementAt(0).value;
		if (co_inx_id==group_id)
			co_inx_id = groups.elementAt(1).value;
		//we have second group
		CGCursor second_cursor = new CGCursor(database,co_inx_id);
		Vector<CGVertex> drugs = new Vector<CGVertex>();
		second_cursor.getVertices(drugs, "drug");
		
		
		for (int i=0;i<drugs.size();i++){
			CGCursor drug_cursor = new CGCursor(database,drugs.elementAt(i).value );

			
			INTERACTION inx = new INTERACTION();
			inx.first_drug = first_drug;
			inx.first_drug_id = first_drug_id;
			inx.second_drug_id = drugs.elementAt(i).value;
			if (drug_cursor.getVertex().getVertexType().compareTo("component")!=0)
				inx.second_drug = drug_cursor.getVertex().toString();
			else
				inx.second_drug = getComponentName(drugs.elementAt(i).value);
			inx.id = id;


			// The interaction vertex's value is its level index, so a value of 2 adds the entry to
			// the third list.
			importance_vector.elementAt(cursor.getVertex().value).addElement(inx);
		}
		
	}


	
	
	/**
	 * The link target joins interaction id, anchor and level; interaction 42 between X and Y at
	 * level 1 gives 42#X vs. Y|1, labelled Y.
	 */
	public String createSingleInxLink(INTERACTION inx, String first_drug_name, int Class){
		String anchor = first_drug_name + " vs. " + inx.second_drug;
		return  "<A HREF='"+inx.id+"#"+anchor+"|"+Class+"'>" + inx.second_drug + "</A>";
	}
	
	/**
	 * Like createSingleInxLink, but the label shows both drug names because a cross report mixes
	 * several first drugs.
	 */
	public String createCrossInxLink(INTERACTION inx, int Class){
		String anchor = inx.first_drug + " vs. " + inx.second_drug;
		return  "<A HREF='"+inx.id+"#"+anchor+"|"+Class+"'>" + anchor + "</A>";
	}
	
	/**
	 * Returns five empty lists, one per importance level.
	 */
	public Vector<Vector<INTERACTION>> createImportanceVector(){
		Vector<Vector<INTERACTION>> importance_vector = new Vector<Vector<INTERACTION>>();
		for (int i=0;i<IMPORTANCE_LEVEL_COUNT;i++){
			Vector<INTERACTION> tmp = new Vector<INTERACTION>();
			importance_vector.addElement(tmp);
		}
		return importance_vector;
	}
	
	/**
	 * With create true the passed vector is discarded and fresh lists are made; with false,
	 * entries accumulate into the given lists, which lets one vector merge several ids.
	 */
	public  Vector<Vector<INTERACTION>> loadImportanceVector(int id, Vector<Vector<INTERACTION>> importance_vector, boolean create){
		if (create)
			importance_vector = createImportanceVector();
		CGCursor cursor = new CGCursor(database, id);
		Vector<CGVertex> groups = new Vector<CGVertex>();
		cursor.getVertices(groups, "group");
		// The name of id's vertex becomes first_drug on every entry loaded here, with id as
		// first_drug_id.
		String s = cursor.getVertex().toString();
		
		for (int i=0;i<groups.size();i++){//foreach group
			checkGroup(groups.elementAt(i).value, importance_vector, s, id);
		}
		return importance_vector;
	}

	
	/**
	 * Insertion-ordered list of Integers without duplicates; add scans the list with contains, so
	 * adding 5 to [3, 5] returns false and leaves it unchanged.
	 */
	private static final class ArraySet extends ArrayList<Integer> {

		private static final long serialVersionUID = -5667220487976007495L;
		
		public boolean add(Integer val){
			boolean success = false;
			if (!this.contains(val)){
				super.add(val);
				success = true;
			}
			
			return success;
		}
	}
	
	/**
	 * Appends s2 to s1 through ArraySet.add, so values already in s1 are skipped.
	 */
	void setAppend(ArraySet s1, ArraySet s2){
		Iterator<Integer> it = s2.iterator();
		while(it.hasNext()){
			int val = it.next();
			s1.add(val);
		}
	}
	
	/**
	 * Writes a combo note into the given buffer and records each component's target drug id in
	 * tmp_set.
	 */
	public void checkComponents(int set_it, StringBuffer header, ArraySet tmp_set){
		CGCursor crs = new CGCursor(database, set_it);//drug or reference or sorted
		Vector<CGVertex> components = new Vector<CGVertex>();
		String drug_name;

		// A vertex whose own type or value type is reference has its components read from the
		// vertex it points to, not from itself.
		if (crs.getVertex().getVertexType().equals("reference") || crs.getVertex().getValueType().equals("reference") ){	
			CGCursor tmp_cursor = new CGCursor(database, crs.getVertex().value);
			tmp_cursor.getVertices(components, "component");
			drug_name = getDrugName(tmp_cursor);
		}
		else{//or there are no references
			crs.getVertices(components, "component");
			drug_name = getDrugName(crs);
		}
		
		if (components.size()>0){
			header.append("<div class='inx_info'>" + drug_name + " is a combo drug, and has the following components: ");
			
			for (int i=0;i<components.size();i++){
				CGCursor crs1 = new CGCursor(database, components.elementAt(i).id);
				// The component's value, the drug it refers to, is what gets stored, so
				// crossInteractionsReport later checks that drug's interactions.
				tmp_set.add(new Integer(crs1.getVertex().value));
				CGCursor name_cursor = new CGCursor(database, crs1.getVertex().value);
				String name = name_cursor.getVertex().toString();
				header.append(name);
					
				if (i!=components.size()-1)
					header.append(", ");
			}
			header.append(".</div>");
		}
	}
	
	/**
	 * Sorted and reference vertices are replaced by the vertex they point to; any other type is
	 * searched as it is.
	 */
	public int getSearchId(int set_it){
		int search_id;
		CGCursor tmp_cursor = new CGCursor(database, set_it);
		String vertex_type = tmp_cursor.getVertex().getVertexType();
		
		if (vertex_type.equals("sorted") || vertex_type.equals("reference")){//follow the reference
			search_id = tmp_cursor.getVertex().value;
		}
		else
			search_id = set_it;
		
		return search_id;
	}
	
	
	/**
	 * Expands the selected ids with sorted subnames, trade-name parents and components, loads an
	 * importance vector per entry, matches each pair once, relabels names and renders the
	 * deduplicated levels.
	 */
	public String crossInteractionsReport(Vector<Integer> drugs){//more then one drug
		StringBuffer header = new StringBuffer();
		Vector<Vector<Vector<INTERACTION>>> multi_importance_vector = new Vector<Vector<Vector<INTERACTION>>>();

		Vector<Integer> ids = new Vector<Integer>();
		ArraySet tmp_set;
		ArraySet all_drugs = new ArraySet();
		
		// Maps a selected id to the extra vertex ids whose interactions merge into its vector and
		// whose names may be swapped for the selected name.
		Hashtable<Integer, ArraySet> subnames_map = new Hashtable<Integer,ArraySet>();
		
		
		//fill all_drugs
		int size = drugs.size();
	
		for (int e=0;e<size;e++){
			int it_int = drugs.elementAt(e);
			all_drugs.add(new Integer(it_int));
			
			CGCursor tmp_cursor = new CGCursor(database, it_int);
			// For a vertex without a reference, each sorted child's id and the parent of the
			// vertex that child refers to are both stored as subnames.
			if (tmp_cursor.getVertex().value  == 0){//no reference: collect the sorted sub names and their parents
				
				tmp_cursor.goToFirstChild("sorted");
				ArraySet subset = new ArraySet();
				subset.add(new Integer(tmp_cursor.getVertex().id));
				
				CGCursor tu = new CGCursor(database, tmp_cursor.getVertex().value);
				tu.goUp();
				subset.add(new Integer(tu.getVertex().id));
				
				while (tmp_cursor.goNext("sorted")){//let's collect all the rest
					subset.add(new Integer(tmp_cursor.getVertex().id));
					
					tu  = new CGCursor(database, tmp_cursor.getVertex().value); 
					tu.goUp();
					subset.add(new Integer(tu.getVertex().id));
				}
				
				subnames_map.put(it_int, subset);
			}
		}
		//searching for trade names
		tmp_set = new ArraySet();
		
		Iterator<Integer> it = all_drugs.iterator();
		
		while(it.hasNext()){
			int set_it_int = it.next();
			
			CGCursor crs = new CGCursor(database, set_it_int);//reference or sorted
			CGCursor tmp_cursor = new CGCursor(database, crs.getVertex().value);
			
			String vertex_type = tmp_cursor.getVertex().getVertexType();
			
			// A selected trade name adds its sentence to the header and its parent drug to that
			// id's subnames, creating the set when absent.
			if (vertex_type.equals("trade name") || vertex_type.equals("canadian trade name")){
				header.append(getTradeNameText(tmp_cursor.getVertex().id, vertex_type));
				tmp_cursor.goUp();
				if (subnames_map.containsKey(set_it_int)){
					subnames_map.get(set_it_int).add(new Integer(tmp_cursor.getVertex().id));
				}
				else{
					ArraySet subset = new ArraySet();
					subnames_map.put(set_it_int, subset);
					subnames_map.get(set_it_int).add(new Integer(tmp_cursor.getVertex().id));
				}
			}
		}
		
		it = tmp_set.iterator();
		while(it.hasNext()){
			all_drugs.add(it.next());
		}
		
		//searching for components
		tmp_set.clear();
		it = all_drugs.iterator();

		
		while(it.hasNext()){
			int set_it_int = it.next();
			
			// Combo notes are written for each selected id and for each of its subnames; component
			// ids wait in tmp_set until iteration ends, then join all_drugs.
			checkComponents(set_it_int, header,tmp_set);//adding components to the set that go to the pull at the end 
					
		
			if (subnames_map.containsKey(set_it_int) ){
				Iterator<Integer> sit = subnames_map.get(set_it_int).iterator();
				while(sit.hasNext()){
					checkComponents(sit.next(), header,tmp_set);
				}
			} 
		}//searching for components
		
		it = tmp_set.iterator();
		while(it.hasNext()){
			all_drugs.add(it.next());
		}
		
		//searching for interactions		
		it = all_drugs.iterator();
		while(it.hasNext()){
			int set_it_int = it.next();
			int search_id = getSearchId(set_it_int);
			
			Vector<Vector<INTERACTION>> tmp = new Vector<Vector<INTERACTION>>();
			// The first call creates the lists for the entry's own search id; later calls add the
			// interactions of every subname into the same lists.
			tmp = loadImportanceVector(search_id, tmp, true);//load first drug
			if (subnames_map.containsKey(set_it_int) ){
				Iterator<Integer> sit = subnames_map.get(set_it_int).iterator();
				while(sit.hasNext()){
					 tmp = loadImportanceVector(getSearchId(sit.next()), tmp, false);
				}
			}
			// multi_importance_vector and ids grow together, so index j refers to the same entry
			// in both.
			multi_importance_vector.addElement(tmp);
			ids.addElement(new Integer(set_it_int));
		}
		
		Vector<Vector<INTERACTION>> result_importance_vector = createImportanceVector(); 
		
		// Only pairs with j greater than i are compared, and a match is found by looking for i's
		// drug id inside j's lists, which hold interactions of j's drugs.
		for (int i=0;i<ids.size();i++){//foreach drug x

			if (subnames_map.containsKey(ids.elementAt(i))){
				int x =  ids.elementAt(i);
				// For an entry with subnames, each subname's search id is matched against later
				// entries, and the real drug names in matches are replaced by the name the
				// selected vertex refers to.
				String fake_name = getSortedName(x);
				
				Iterator<Integer> a_it = subnames_map.get(x).iterator();
				while(a_it.hasNext()){
					
					int real_id = getSearchId(a_it.next());

					for (int j=i+1;j<multi_importance_vector.size();j++){
						Vector<pair> cross_interaction = new Vector<pair>();
						interacted(real_id, multi_importance_vector.elementAt(j), cross_interaction);
						if (cross_interaction.size()>0){//interacted
							CGCursor real_crs = new CGCursor(database, real_id);
							String real_name = getDrugName(real_crs);
							
							for (int ix=0;ix<cross_interaction.size();ix++){
								Integer subname_int = ids.elementAt(j);
								// When entry j also has subnames, its parent drug's name is
								// replaced by j's own referred name as well.
								if (subnames_map.containsKey(subname_int)){
									String fake_name2 = getSortedName(ids.elementAt(j));
								
									CGCursor crs = new CGCursor(database, getSearchId(ids.elementAt(j)));
									crs.goUp();
									String real_name2 = getDrugName(crs);
																		
									if (cross_interaction.elementAt(ix).second.first_drug.equals(real_name2))
										cross_interaction.elementAt(ix).second.first_drug = fake_name2;
									
									if (cross_interaction.elementAt(ix).second.second_drug.equals(real_name2))
										cross_interaction.elementAt(ix).second.second_drug = fake_name2;	
								}
								
								if (cross_interaction.elementAt(ix).second.first_drug.equals(real_name))
									cross_interaction.elementAt(ix).second.first_drug = fake_name;
								
								if (cross_interaction.elementAt(ix).second.second_drug.equals(real_name))
									cross_interaction.elementAt(ix).second.second_drug = fake_name;	
								result_importance_vector.elementAt(cross_interaction.elementAt(ix).first).addElement(cross_interaction.elementAt(ix).second);	
							}
						}
					}
				}
				
			}

			
			for (int j=i+1;j<multi_importance_vector.size();j++){	
				int real_id = getSearchId(ids.elementAt(i));//key
				// Two entries resolving to the same vertex are not compared with each other.
				if (real_id == getSearchId(ids.elementAt(j)))//if ids[i] is member of sub group and ids[j] belongs to the same group
					continue;
				Vector<pair> cross_interaction = new Vector<pair>();

				interacted( getSearchId(ids.elementAt(i)), multi_importance_vector.elementAt(j), cross_interaction);
				if (cross_interaction.size()>0){//interacted
					for (int ix=0;ix<cross_interaction.size();ix++){
						
						// When j has subnames, a match that has i's drug name on one side gets j's
						// referred name on the other side.
						if (subnames_map.containsKey(ids.elementAt(j))){
							String fake_name = getSortedName(ids.elementAt(j));
							
							CGCursor crs = new CGCursor(database, getSearchId(ids.elementAt(i)));
							String real_name = getDrugName(crs);

							if (cross_interaction.elementAt(ix).second.first_drug.equals(real_name))
								cross_interaction.elementAt(ix).second.second_drug = fake_name;

							if (cross_interaction.elementAt(ix).second.second_drug.equals(real_name))
								cross_interaction.elementAt(ix).second.first_drug = fake_name;
						}
						result_importance_vector.elementAt(cross_interaction.elementAt(ix).first).addElement(cross_interaction.elementAt(ix).second);
					}
				}
			}		

		}
		
		//delete interactions with the same things on the other side:
		StringBuffer tmp_content = new StringBuffer();
		// Maps an interaction vertex id to the drug id pairs already listed for it, so the same
		// pair seen from either side appears once.
		Hashtable<Integer, Vector<Pair>> interactions_map = new Hashtable<Integer,Vector<Pair> >();
		
		
		
		for (int i=0;i<result_importance_vector.size();i++){
			Vector<INTERACTION> v = result_importance_vector.elementAt(i);
			if (v.size()>0){
				tmp_content.append("<div class='inx_class'>" + m_importance.elementAt(i)+"</div>") ;
				tmp_content.append("<menu class='inx_menu'>");
				for (int j=0;j<v.size();j++){
					INTERACTION inter = v.elementAt(j);

					if (interactions_map.containsKey(inter.id)){
						Vector<Pair> vref = interactions_map.get(inter.id);
						boolean exists = false;
						for (int k=0;k<vref.size();k++){
							Pair p = vref.elementAt(k);
							// The match ignores order: a stored pair (7, 9) also blocks an entry
							// with first id 9 and second id 7 under the same interaction.
							if ( (p.first==inter.first_drug_id && p.second==inter.second_drug_id) ||  (p.first==inter.second_drug_id && p.second==inter.first_drug_id )){
								exists = true;
								break;
							}
						}
						
						if (!exists){	
							if (j!=0)
								tmp_content.append("<li>"+createCrossInxLink(inter, i)+"</li>");
							else
								tmp_content.append("<li class='first'>"+createCrossInxLink(inter, i)+"</li>");
							//save register interaction1-interaction2 in vector
							Pair couple = new Pair();
							couple.first = inter.first_drug_id;
							couple.second = inter.second_drug_id;
							
							vref.addElement(couple);
						}
					}
					else{// no such interaction yet

						if (j!=0)
							tmp_content.append("<li>"+createCrossInxLink(inter, i)+"</li>");
						else
							tmp_content.append("<li class='first'>"+createCrossInxLink(inter, i)+"</li>");
						Vector<Pair> vect = new Vector<Pair>();
						Pair p = new Pair();
						p.first = inter.first_drug_id;
						p.second = inter.second_drug_id;
						vect.addElement(p);
						// The map key is the interaction's id, the same value later entries are
						// looked up by.
						interactions_map.put(new Integer(result_importance_vector.elementAt(i).elementAt(j).id), vect);
					}	
				}
				tmp_content.append("</menu>");
			}
		}
		
		
		// The buffer is empty only when every level list stayed empty.
		if (tmp_content.length()==0)
			tmp_content = new StringBuffer("<div class='inx_not_found'>No interactions found between selected drugs. Use standard multiple medications precautions.</div>"); 
		
		
		// Uses the local header built here, not the field that getSimpleReport fills.
		return header + tmp_content.toString();
	}
	
	/**
	 * Appends to cross_interaction every entry in any level with drug_id on either side, paired
	 * with that level's index; the list is never cleared here.
	 */
	public void interacted(int drug_id, Vector<Vector<INTERACTION>> importance_Vector, Vector<pair> cross_interaction){
		for (int i=0;i<importance_Vector.size();i++){
			Vector<INTERACTION> v = importance_Vector.elementAt(i);
			for (int j=0;j<v.size();j++){
				INTERACTION inter = v.elementAt(j);
				if (inter.second_drug_id==drug_id || inter.first_drug_id==drug_id){
					pair tmp = new pair();
					tmp.first = i;
					tmp.second = inter;
					
					cross_interaction.addElement(tmp);
				}
			}
		}
	}
	
	/**
	 * Two drug ids already shown for one interaction, compared in either order.
	 */
	private class Pair{
		int first;
		int second;
	}

	/** An interaction found for a drug, with the index of its importance level. */
	private class pair{
		int first;
		INTERACTION second;
	}
}
