/*
 * Lists the CalDAV providers built from resources and opens the connection screen for the tapped
 * one. Providers with a nonzero experimental message resource first need confirmation in a dialog;
 * cancelling does nothing.
 */
package app.calendar.create;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import ui.adapters.ListBackedAdapter;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.adapters.ProviderListAdapter;
import app.support.DialogFactory;
import app.fragments.BaseCalendarFragment;

import tk.beldavio.ical.model.CalDAVProvider;

public class CalDavProviderFragment extends BaseCalendarFragment implements View.OnClickListener {
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(StringIds.fragment_caldav_provider, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      ListView listView = view.findViewById(ViewIds.caldav_provider_list);
      // The adapter receives this fragment, and onClick reads the provider from the tapped view's
      // tag, so the adapter has to tag row views with their CalDAVProvider.
      ListBackedAdapter baseAdapter = new ProviderListAdapter(this);
      List providers = CalDAVProvider.createProviderList(this.getResources());
      baseAdapter.setItems(providers);
      listView.setAdapter(baseAdapter);
   }

   @Override
   public void onClick(View view) {
      final CalDAVProvider provider = (CalDAVProvider)view.getTag();
      // Zero means no experimental warning resource, so the connect screen opens at once.
      if(provider.getExperimentalRes() == 0) {
         this.openProviderSettings(provider);
      } else {
         // The provider's experimental text is the dialog message; only the continue button opens
         // the connect screen.
         DialogFactory.showCustomDialog(this.getContext(), ResourceIds.caldav_experimental_title, provider.getExperimentalRes(), ResourceIds.caldav_experimental_continue, ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               CalDavProviderFragment.this.openProviderSettings(provider);
            }
         }, (DialogInterface.OnClickListener)null);
      }

   }

   private void openProviderSettings(CalDAVProvider provider) {
      this.getMainActivity().startFragmentNow(CalDavConnectFragment.class, CalDavConnectFragment.createProviderArgs(provider), 0, true);
   }

   @Override
   protected String getTitle() {
      return this.getString(ResourceIds.caldav_title);
   }

   @Override
   protected String getSubtitle() {
      return this.getString(ResourceIds.caldav_provider_subtitle);
   }
}
