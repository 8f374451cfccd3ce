/*
 * Mutable holder for one t_user row; getUserInfo passes the fields positionally in this order.
 */
package com.example.mapboss.userauth

class UserModel (var user_id:Int,var user_name:String,var user_nname:String,var user_type:Int
                 ,var start_time:String,var end_time:String,var reg_method:Int )
