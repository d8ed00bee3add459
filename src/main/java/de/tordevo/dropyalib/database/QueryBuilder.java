/*
 * Collects the parts of an Android content query (uri, projection, a selection with ? placeholders
 * plus matching arguments, sort order and limit) through chained calls that all write into one
 * shared selection buffer and argument list. The builder can also be filled from a '#'-separated
 * string and written back to one by toString. The caller supplies the order of calls: and/or and
 * the bracket openers prepend their connective, so the first condition must come from select, in,
 * startBracket or the string constructor, and every opened bracket needs its own endBracket.
 */
package de.tordevo.dropyalib.database;

import android.net.Uri;

import de.tordevo.dropyalib.exceptions.MissingQueryParameterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * QueryBuilder for easy Query creation.<br>
 * Operators have to be added in the following order to create a valid selection (first and):<br>
 * Only: and_I, and_II<br>
 * Only: and_I, and_II, or_I, and_III<br>
 * Only: or_I, and_I, or_II<br>
 * ...<br>
 * @see QueryBuilder.DESCENDING
 * @see QueryBuilder.ASCENDING
 */
public class QueryBuilder
{
	/**
	 * string structure: uri#projection#selection#selection args
	 */
	public static final String DEFAUL_QUERY_NEW_DROPS = "content://de.tordevo.dropya/drops_with_attachments"
														+ "#_id,text,lat,lng,radius,sender,sender_name,seen,icon,visibility,purpose,package,receiver,reported,valid_from,valid_to,read,active,geohash,COUNT(attachment.dropid)"
														+ "#active=?"
														+ "#1";
	
	/**
	 * string structure: uri#projection#selection#selection args
	 */
	public static final String NEXT_INVALID_DROP = "content://de.tordevo.dropya/drops_with_attachments"
											+ "#_id,text,lat,lng,radius,sender,sender_name,seen,icon,visibility,purpose,package,receiver,reported,valid_from,valid_to,read,active,geohash,COUNT(attachment.dropid)"
											+ "#valid_to!=?"
											+ "#-1";
	
	/**
	 * Passed as the ascending flag of orderBy.
	 */
	public static final boolean ASCENDING = true;
	public static final boolean DESCENDING = false;
	
	/**
	 * The surrounding spaces let the connectives be appended directly between two conditions.
	 */
	private final static String OPERATOR_AND = " AND ";
	private final static String OPERATOR_OR = " OR ";
	
	private String orderBy;
	private String limit;
	private Uri uri;
	private String[] projection;
	/**
	 * The condition methods add exactly one selectionArgs entry for each ? they append, in the
	 * same order, because the arguments are bound to placeholders by position.
	 */
	private StringBuilder selection;
	private List<String> selectionArgs;
	
	public QueryBuilder()
	{
		this.orderBy = null;
		this.limit = null;
		this.uri = null;
		this.projection = null;
		this.selection = new StringBuilder();
		this.selectionArgs = new ArrayList<String>();
	}
	
	public QueryBuilder(final String string)
	throws MissingQueryParameterException
	{
		this.orderBy = null;
		this.limit = null;
		this.uri = null;
		this.projection = null;
		
		// split drops trailing empty parts, so "uri#a,b##" yields two parts and is accepted as the
		// short form.
		final String[] tmp = string.split("#");
		
		if(tmp.length == 2)
		{
			this.uri = Uri.parse(tmp[0]);
			this.projection = tmp[1].split(",");
			this.selection = new StringBuilder();
			this.selectionArgs = new ArrayList<String>();
		}
		else
		if(tmp.length == 4)
		{
			this.uri = Uri.parse(tmp[0]);
			this.projection = tmp[1].split(",");
			this.selection = new StringBuilder(tmp[2]);
			// Arguments are split on commas, so a value containing a comma becomes two entries;
			// the "#1" ending of DEFAUL_QUERY_NEW_DROPS gives the single argument "1".
			this.selectionArgs = new ArrayList<String>(Arrays.asList(tmp[3].split(",")));
		}
		else
		{
			throw new MissingQueryParameterException();
		}
	}
	
	/**
	 * Prepends " AND ", so there must already be a condition or an open bracket before it.
	 */
	public QueryBuilder and(final String column, final String operator, final String value)
	{
		append(OPERATOR_AND, column, operator, value);
		return this;
	}
	
	public QueryBuilder or(final String column, final String operator, final String value)
	{
		append(OPERATOR_OR, column, operator, value);
		return this;
	}
	
	/**
	 * Adds no connective, so it serves for the first condition or the first one inside a freshly
	 * opened bracket.
	 */
	public QueryBuilder select(final String column, final String operator, final String value)
	{
		this.selection.append(column).append(operator).append("?");
		this.selectionArgs.add(value);
		return this;
	}
	
	public QueryBuilder in(final String column, final List<Long> values)
	{
		return in(null, column, values);
	}
	
	public QueryBuilder andIn(final String column, final List<Long> values)
	{
		return in(OPERATOR_AND, column, values);
	}
	
	public QueryBuilder orIn(final String column, final List<Long> values)
	{
		return in(OPERATOR_OR, column, values);
	}
	
	/**
	 * A null operator means no connective. For example, the values [3, 7] append "col IN (?,?)"
	 * and the arguments "3" and "7"; an empty list appends "col IN ()" and adds no arguments.
	 */
	private QueryBuilder in(final String operator, final String column, final List<Long> values)
	{
		if(operator != null)
		{
			this.selection.append(operator);
		}
		
		this.selection.append(column)
					  .append(" IN ")
					  .append("(");
		
		for(int i = 0; i < values.size(); ++i)
		{
			this.selection.append("?");
			
			if(i < values.size() - 1)
			{
				this.selection.append(",");
			}
			
			this.selectionArgs.add(String.valueOf(values.get(i)));
		}
		
		this.selection.append(")");
		
		return this;
	}
	
	private void append(final String operator,
						final String column,
						final String boolOperator,
						final String value)
	{
		this.selection.append(operator)
					  .append(column)
					  .append(boolOperator)
					  .append("?");
		this.selectionArgs.add(value);
	}
	
	/**
	 * Only opens the bracket, so the condition that follows should use select or in, not and/or.
	 */
	public QueryBuilder andStartBracket()
	{
		this.selection.append(OPERATOR_AND)
					  .append(" (");
		return this;
	}
	
	/**
	 * The bracket is left open after the IN list; the caller must close it with endBracket.
	 */
	public QueryBuilder andInStartBracket(final String column,
							   			  final List<Long> values)
	{
		this.selection.append(OPERATOR_AND)
					  .append("(");
		in(column, values);
		return this;
	}
	
	public QueryBuilder orStartBracket()
	{
		this.selection.append(OPERATOR_OR)
					  .append(" (");
		return this;
	}
	
	public QueryBuilder startBracket()
	{
		this.selection.append("(");
		return this;
	}
	
	public QueryBuilder endBracket()
	{
		this.selection.append(")");
		return this;
	}
	
	/**
	 * Sets the selection and its arguments, but only if no selection was added yet.
	 */
	public QueryBuilder initComplexSelection(final String complexSelection,
											 final String[] args)
	{
		// Once anything has been appended, the call does nothing; otherwise args replace the whole
		// argument list.
		if(this.selection.length() == 0)
		{
			this.selection.append(complexSelection);
			this.selectionArgs = new ArrayList<String>(Arrays.asList(args));
		}
		
		return this;
	}
	
	/**
	 * @see QueryBuilder.ASCENDING
	 * @see QueryBuilder.DESCENDING
	 */
	public QueryBuilder orderBy(final String column, final boolean ascending)
	{
		// String.valueOf turns a null column into "null ASC" or "null DESC".
		this.orderBy = new StringBuilder(String.valueOf(column)).append(ascending ? " ASC" : " DESC")
												.toString();
		return this;
	}
	
	public QueryBuilder limit(final int value)
	{
		// The returned limit already includes the " LIMIT " keyword; the value is not checked.
		this.limit = " LIMIT " + value;
		return this;
	}
	
	public QueryBuilder uri(final Uri uri)
	{
		this.uri = uri;
		return this;
	}
	
	public QueryBuilder projection(final String[] projection)
	{
		this.projection = projection;
		return this;
	}
	
	public Uri getUri()
	{
		return this.uri;
	}
	
	public String[] getProjection()
	{
		return this.projection;
	}
	
	public String getOrderBy()
	{
		return this.orderBy;
	}
	
	public String getLimit()
	{
		return this.limit;
	}
	
	public String getSelection()
	{
		// An empty selection is reported as null rather than "".
		return this.selection.length() == 0 ? null : this.selection.toString();
	}
	
	public String[] getSelectionArgs()
	{
		return this.selectionArgs.size() == 0 ? null :
			   this.selectionArgs.toArray(new String[selectionArgs.size()]);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// uri must be set first, since calling toString on a null uri throws NullPointerException.
		sb.append(this.uri.toString())
		  .append("#");
		
		if(this.projection != null)
		{
			for(String string : this.projection)
			{
				sb.append(string)
				  .append(",");
			}
			// Turns the trailing comma into the '#' separator; with a null projection neither the
			// projection nor its '#' is written.
			sb.replace(sb.length() - 1, sb.length(), "#");
		}
		
		sb.append(this.selection)
		  .append("#");
		
		for(String string : this.selectionArgs)
		{
			sb.append(string)
			  .append(",");
		}
		// The trailing comma is only removed when at least one argument was written, so an empty
		// list leaves the string ending in '#'.
		if(!this.selectionArgs.isEmpty())
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		
		// The order is written as a fifth '#' part; the limit is not serialized.
		if(this.orderBy != null)
		{
			sb.append("#")
			  .append(this.orderBy);
		}
		
		return sb.toString();
	}
}
