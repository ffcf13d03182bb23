package com.pelravex.hbaconfig.raid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A {@link TableModel} that orders the rows of its delegate by the values in a column.
 */
public class SortingTableModel extends MappingTableModel {
   
   /**
    * A comparator that orders {@link Number}s by their long values.
    */
   private static Comparator<Number> NUMBER_COMPARE = new Comparator<Number>() {
      @Override
      public int compare(Number v1, Number v2) {
         // Compares with < and > rather than subtracting, so the result can't overflow.
         // longValue() drops fractions, so 1.2 and 1.7 compare as equal.
         long n1 = v1.longValue(); long n2 = v2.longValue();
         return n1<n2 ? -1 : n1>n2 ? 1 : 0;
      }
   };
   
   /** The row indices of the delegate model. */
   protected List<Number> delegateIndices;
   
   /**
    * -1 means no sort column. isSorting() and sort() test for this value.
    */
   private int column = -1;
   private boolean ascending = true;
   private boolean staySorted = true;
   
   /**
    * Constructs a sorting table model.
    * @param model The delegate model.
    */
   public SortingTableModel(TableModel model) {
      super(model);
      // Starts as the identity mapping: view row i shows delegate row i.
      delegateIndices = new ArrayList<Number>();
      for(int i=0; i<delegate.getRowCount(); i++) {
         delegateIndices.add(i);
      }
   }
   
   /**
    * Orders the delegate model's rows by the values in a column.
    * <p>
    * Sorting using this method does not change whether the table stays sorted
    * after change events or not.
    * 
    * @param column    The column that determines the row order.
    * @param ascending Whether the rows should be sorted ascendingly.
    */
   public void sort(int column, boolean ascending) {
      if(column>=delegate.getColumnCount()) {
         throw new IndexOutOfBoundsException("No such column: "+column);
      }
      // Both fields must be set before sort() reads them.
      this.column = column; this.ascending = ascending;
      sort();
   }
   
   /**
    * Whether the table is sorted. This is <code>false</code> if the table is not
    * sorted or if the sorted column is not present in the model.
    * 
    * @return Whether the table is sorted.
    */
   public boolean isSorting() {
      return column!=-1;
   }
   
   /**
    * Specifies whether the table model must stay sorted after change
    * events. If this is <code>true</code>, the table model will be resorted after
    * change events and events posted to this table model will reflect the new
    * row order of its delegate.
    * 
    * @param staySorted Whether the table should remain sorted after change events.
    */
   public void setStaySorted(boolean staySorted) {
      this.staySorted = staySorted;
   }
   
   /**
    * Whether the table model stays sorted after change events.
    * 
    * @return Whether the table will stay sorted after change events.
    */
   public boolean getStaySorted() {
      return staySorted;
   }
   
   /**
    * Sorts the rows in the delegate model.
    */
   private void sort() {
      // With no sort column, the current row order is kept.
      if(column==-1) return;
      // Number columns use NUMBER_COMPARE. Any other column uses the null-comparator path in
      // sort(Comparator).
      sort(
         Number.class.isAssignableFrom(super.getColumnClass(column)) ? NUMBER_COMPARE : null
      );
   }
   
   /**
    * Sorts the row indices of the delegate model using objects in the sorted
    * column.
    */
   @SuppressWarnings("unchecked") private <T> void sort(final Comparator<T> comparator) {
      Comparator<Number> rows = new Comparator<Number>() {
         @Override public int compare(Number row1, Number row2) {
            T o1 = (T)delegate.getValueAt(row1.intValue(),column);
            T o2 = (T)delegate.getValueAt(row2.intValue(),column);
            
            int val = 0;
            // Without a comparator, a null value sorts before any non-null value. Comparable
            // values use compareTo. Other values are compared by toString() text, so "10" sorts
            // before "9".
            if(comparator==null) {
               if(o1 == null) {
                  val = o2 == null ? 0 : -1;
               }else if(o2 == null) {
                  val = 1;
               }else if(o1 instanceof Comparable) {
                  val = ((Comparable<T>)o1).compareTo(o2);
               }else {          
                  val = o1.toString().compareTo(o2.toString());
               }
            }else {
               val = comparator.compare(o1,o2);
            }
            
            // Descending order is the ascending result negated.
            return ascending ? val : -val;
         }
      };
      // Collections.sort is stable, so rows with equal values keep their previous relative order.
      Collections.sort(delegateIndices,rows);
      fireTableDataChanged();
   }
   
   @Override
   protected final void processChange(TableModelEvent e) {
      // A last row of -1 (HEADER_ROW) marks a structure change. The mapping falls back to
      // identity, and sorting is switched off if the sorted column was deleted.
      if(e.getLastRow()==-1) {
         if((e.getColumn()==column && e.getType()==TableModelEvent.DELETE) || column>=delegate.getColumnCount()) {
            column = -1;
         }
         
         List<Number> delegateIndices = new ArrayList<Number>();
         for(int i=0; i<delegate.getRowCount(); i++) {
            delegateIndices.add(i);
         }
         // The new list is assigned only once it is complete.
         this.delegateIndices = delegateIndices;
         
         fireTableChanged(new TableModelEvent(
            this,
            TableModelEvent.HEADER_ROW,
            TableModelEvent.HEADER_ROW,
            e.getColumn(),
            e.getType()
         ));
      }else if(e.getType()==TableModelEvent.INSERT) {
         //Insert new indices.
         List<Number> oldIndices = this.delegateIndices;
         this.delegateIndices = new ArrayList<Number>();
         
         // The count is clamped to the delegate's last row. With first 3, last 5 and 10 rows, 3
         // rows were inserted.
         int inserted = Math.min(e.getLastRow(),delegate.getRowCount()-1)-e.getFirstRow()+1;
         for(int i=0; i<e.getFirstRow() && i<oldIndices.size(); i++) {
            //Add delegateIndices up to before the first inserted row.
            int index = oldIndices.get(i).intValue();
            this.delegateIndices.add(index>=e.getFirstRow() ? index+inserted : index);
         }
         for(int i=0; i<inserted; i++) {
            //Add inserted row indices. Note that inserted set j is mapped to
            //existing row e.getFirstRow()+j.
            this.delegateIndices.add(e.getFirstRow()+i);
         }
         for(int i=e.getFirstRow(); i<oldIndices.size(); i++) {
            //Add the remaining existing indices, shifting those at or past the
            //first inserted row.
            int index = oldIndices.get(i).intValue();
            this.delegateIndices.add(index>=e.getFirstRow() ? index+inserted : index);
         }
         // After resorting, one event is fired per run of consecutive view positions the inserted
         // rows ended up at.
         if(staySorted) {
            sort();
            
            for(int[] range : calculateRanges(e)) {
               fireTableChanged(new TableModelEvent(this,range[0],range[1],e.getColumn(),e.getType()));
            }
         }else {
            // Unsorted, the delegate's range is passed on unchanged.
            fireTableChanged(new TableModelEvent(this,e.getFirstRow(),e.getLastRow(),e.getColumn(),e.getType()));
         }
      }else if(e.getType()==TableModelEvent.DELETE) {
         //First, calculate the ranges to be deleted so that consecutive rows can
         //be deleted at once.
         List<int[]> ranges = calculateRanges(e);
         
         //Then remove the row indices because this needs to happen
         //independently of whether they must be updated.
         int original = delegateIndices.size();
         //First, remove ranges in descending order, so that smaller ranges are
         //not affected by the remove.
         for(int i=ranges.size()-1; i>=0; i--) {
            // Ranges were computed before any removal, because convertRowIndexToView only finds
            // indices still in the list.
            int[] range = ranges.get(i);
            // Clears the inclusive view range [range[0], range[1]].
            delegateIndices.subList(range[0], range[1]+1).clear();
         }
         //Then, calculate the number of removed rows.
         int count = original-delegateIndices.size();
         //Now that the rows have been removed, update the remaining rows.
         for(int i=0; i<delegateIndices.size(); i++) {
            int delegateIndex = delegateIndices.get(i).intValue();
            // Remaining indices are shifted down by the number removed. If rows 2..4 are deleted
            // (count 3), delegate row 7 becomes 4.
            if(delegateIndex>=e.getFirstRow()) {
               //Redirect rows past the first removed row.
               delegateIndices.set(i, delegateIndex-count);
            }
         }
         // Events go out in descending order, so a listener that removes rows sees positions not
         // yet shifted by earlier events.
         for(int i=ranges.size()-1; i>=0; i--) {
            int[] range = ranges.get(i);
            //Only now an event can be fired.
            fireTableChanged(new TableModelEvent(this,range[0],range[1],e.getColumn(),e.getType()));
         }
      }else if(e.getFirstRow()==0 && e.getLastRow()==Integer.MAX_VALUE){
         //A complete update of the table like new data.
         this.delegateIndices = new ArrayList<Number>();
         // A full update discards the previous order and rebuilds the identity mapping before
         // resorting.
         for(int i=0; i<delegate.getRowCount(); i++) {
            delegateIndices.add(i);
         }
         sort();
         
         fireTableDataChanged();
      }else {
         // When staying sorted, any row may have moved, so the whole table is reported as updated.
         if(staySorted) {
            sort();
            
            fireTableRowsUpdated(0,getRowCount()-1);
         }else {
            for(int[] range : calculateRanges(e)) {
               fireTableChanged(new TableModelEvent(this,range[0],range[1],e.getColumn(),e.getType()));
            }
         }
      }
   }
   
   @Override
   public final int getRowCount() {
      // The view and the delegate have the same row count, so delegateIndices must always hold one
      // entry per delegate row.
      return delegate.getRowCount();
   }
   
   @Override
   public final int convertRowIndexToModel(int modelIndex) throws IndexOutOfBoundsException {
      // Maps a view row to a delegate row. Throws IndexOutOfBoundsException outside [0, size).
      return delegateIndices.get(modelIndex).intValue();
   }
   
   @Override
   public final int convertRowIndexToView(int delegateIndex) {
      // -1 passes through. indexOf scans the list linearly and returns -1 for an index not
      // present.
      return delegateIndex==-1 ? -1 : delegateIndices.indexOf(delegateIndex);
   }
   
   /**
    * Calculates the ranges of translated indices based on the delegate model
    * change event. The returned ranges are in ascending order.
    */
   private List<int[]> calculateRanges(TableModelEvent e) {
      List<int[]> ranges = new ArrayList<int[]>();
      
      //Calculate the range of affected indices and make ranges of consecutive
      //indices. These blocks can be handled at once.
      int lastRow = e.getLastRow()==Integer.MAX_VALUE ?
         delegateIndices.size()-1 : e.getLastRow();
      // An end of Integer.MAX_VALUE means "up to the last row".
      int[] translated = new int[lastRow-e.getFirstRow()+1];
      for(int i=0; i<translated.length; i++) {
         //Translate indices from the original range [0,translated.length) to
         //the new range.
         translated[i] = convertRowIndexToView(i+e.getFirstRow());
      }
      //Sort indices so that consecutive integers can be captured as one range.
      Arrays.sort(translated);
      
      // Groups sorted view positions into runs. [-1, 2, 3, 4, 7] gives [2, 4] and [7, 7]. -1
      // entries sort first and are skipped.
      for(int i=0; i<translated.length; i++) {
         int gap = 0;
         int start = translated[i];
         int end = translated[i];
         if(start == -1) continue;
         
         for(int j=i; j<translated.length; j++) {
            if(start+gap!=translated[j]) {
               //Go to the next range of consecutive integers.
               break;
            }
            // Setting i to j makes the outer loop resume after the run.
            end = translated[j]; gap++; i=j;
         }
         ranges.add(new int[] { start, end });
      }
      return ranges;
   }
   
}
