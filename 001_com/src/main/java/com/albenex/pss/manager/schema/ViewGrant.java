/*
 * Ties a Grant to one view, so grant SQL targets the view's qualified name and equality depends on
 * the view as well as the Grant fields.
 */
package com.albenex.pss.manager.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ViewGrant extends Grant {

    View view;
    
    ViewGrant(View view, Grant grant) {
        super(grant);
        this.view = view;
    }
    
    static List<ViewGrant> fromAcl(View view, String acl) {
        // Parses the ACL text with Grant.fromAcl and wraps each result for this view, keeping its
        // order.
        List<Grant> grants = fromAcl(acl);
        List<ViewGrant> viewGrants = new ArrayList<ViewGrant>(grants.size());
        for (Grant grant : grants)
            viewGrants.add(new ViewGrant(view, grant));

        return viewGrants;
    }

    protected String getTarget() {
        return view.toString();
    }
    
    public static Set<ViewGrant> reparent(Set<ViewGrant> grants, View view) {
        Set<ViewGrant> reparentedGrants = new HashSet<ViewGrant>(grants.size());
        for (Grant grant : grants)
            reparentedGrants.add(new ViewGrant(view, grant));
        return reparentedGrants;
    }
    
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(obj instanceof ViewGrant) {
            final ViewGrant grant = (ViewGrant) obj;
            // View equality is by name only, so grants on same-named views in different schemas
            // can be equal.
            return grant.view.equals(view) && super.equals(obj);
        }
        
        return false;
    }
    
    public int hashCode() {
        return super.hashCode() + view.hashCode();
    }
}
