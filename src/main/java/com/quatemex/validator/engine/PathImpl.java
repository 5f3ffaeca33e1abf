package com.quatemex.validator.engine;

import java.util.Iterator;
import java.util.LinkedList;

import javax.validation.Path;

/**
 * One node of a property path that also stands for the whole path up to it; a null parent makes
 * the node the first of its path.
 */
public class PathImpl implements Path, Path.Node
{
    private final PathImpl parent;
    private final String   name;
    private final boolean  inIterable;
    private final Integer  index;
    private final Object   key;
    
    public PathImpl(PathImpl parent, String name)
    {
        this(parent, name, false, null, null);
    }
    
    public PathImpl(PathImpl parent, String name, boolean inIterable, Integer index, Object key)
    {
        this.parent = parent;
        this.name = name;
        this.inIterable = inIterable;
        this.index = index;
        this.key = key;
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public boolean isInIterable()
    {
        return inIterable;
    }
    
    @Override
    public Integer getIndex()
    {
        return index;
    }
    
    @Override
    public Object getKey()
    {
        return key;
    }
    
    /**
     * Gives the nodes from the first of the path to this one.
     */
    @Override
    public Iterator<Node> iterator()
    {
        LinkedList<Node> nodes = new LinkedList<Node>();
        for (PathImpl each = this; each != null; each = each.parent)
        {
            nodes.addFirst(each);
        }
        return nodes.iterator();
    }
    
    /**
     * The names joined by '.', each followed by its index or key in brackets, as in
     * {@code items[0].name} or {@code phones[home].number}.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (Node each : this)
        {
            if (builder.length() > 0)
            {
                builder.append('.');
            }
            builder.append(each.getName());
            if (each.getIndex() != null)
            {
                builder.append('[').append(each.getIndex()).append(']');
            }
            else if (each.getKey() != null)
            {
                builder.append('[').append(each.getKey()).append(']');
            }
        }
        return builder.toString();
    }
}
