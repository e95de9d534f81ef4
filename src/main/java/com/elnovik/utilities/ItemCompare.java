/*
 * Orders related items by ascending item ID through one shared comparator, which is reachable only
 * as instance.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.Comparator;

public class ItemCompare implements Comparator<RelatedItems>{
	
	
	public static final ItemCompare instance=new ItemCompare();
	
	@Override
	public int compare(RelatedItems itemA, RelatedItems itemB) {
		return (int) (itemA.getItemID()-itemB.getItemID());
	}
	
	 private ItemCompare() {

	}
	 
	 private int getCountTransformed(String origin){
		 Integer count = SharedPreference.getHitSourcesCount(origin);
		 return count == null ? 0 : count;
	 }
	 
	 /**
	  * Takes the floor of the natural log, so rank 10 gives 2 and rank 1 gives 0.
	  */
	 protected int rankTransform(int rank){
		 return(int) Math.floor(Math.log(rank));
	 }
	 
	 
	
}
