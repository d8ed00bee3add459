package de.tordevo.dropyalib.exceptions;

/**
 * Exception is thrown if a query string has neither of the following forms:<br>
 * uri#projection#where_statement#where_args<br>
 * uri#projection
 * @see QueryBuilder.DEFAUL_QUERY_NEW_DROPS
 * @see QueryBuilder.NEXT_INVALID_DROP
 *
 */
public class MissingQueryParameterException extends Exception
{
	public MissingQueryParameterException(){}
	public MissingQueryParameterException(String string){ super(string); }
}
