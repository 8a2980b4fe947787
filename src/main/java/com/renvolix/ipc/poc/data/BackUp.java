/*
 * Serializable wrapper holding a List of Node, exposed through a plain getter and setter without
 * copying.
 */
package com.renvolix.ipc.poc.data;

import java.io.Serializable;
import java.util.List;

public class BackUp implements Serializable
{
    private List<Node>  arrNode;

    public BackUp()
    {
    }

    public List<Node> getArrNode() {
        return arrNode;
    }

    public void setArrNode(List<Node> arrNode) {
        this.arrNode = arrNode;
    }
}
